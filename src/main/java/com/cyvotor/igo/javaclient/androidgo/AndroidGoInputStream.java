/*
 * Decodes a big-endian binary format: each value is a one-byte type code followed by a payload
 * whose layout depends on that code. readSupportedObject maps the code through
 * AndroidGo.ArgumentTypes and dispatches to primitive reads, GCoor, or to readCString and
 * readUtf8, which share a two-byte signed length prefix. Unmapped or unhandled types end in an
 * IOException.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class AndroidGoInputStream extends DataInputStream
{
	public AndroidGoInputStream( InputStream is )
	{
		super( is );
	}

	public String readCString() throws IOException
	{
		String returnStr;
		// The length is a signed 16-bit prefix, so strings hold at most 32767 bytes; a negative
		// value is rejected rather than used as an array size.
		short stringLen = readShort();
		if( stringLen < 0 )
		{
			throw new IOException( "Error while reading CSTRING type. Invalid length: " + stringLen );
		}
		byte buffer[] = new byte[stringLen];
		// readFully consumes every payload byte before decoding, so even if decoding fails below,
		// the stream stays aligned on the next value.
		readFully( buffer, 0, stringLen );
		try
		{
			returnStr = new String( buffer, 0, stringLen, "US-ASCII" );
		}
		catch( Exception e )
		{
			DebugLogger.D3( getClass().toString(), "readCString, cant decode string to US-ASCII" );
			returnStr = "";
		}

		return returnStr;
	}
	
	public AndroidGo.AndroidGoObject readSupportedObject() throws IOException
	{
		AndroidGo.AndroidGoObject object = new AndroidGo.AndroidGoObject();
		byte tmpbyte = readByte();
		// The type byte selects the payload layout; each case must consume exactly its payload or
		// later reads fall out of step.
		object.type = AndroidGo.ArgumentTypes.getTypeByCode( tmpbyte );
		switch( object.type )
		{
			case TYP_BOOL:
				object.value = readBoolean();
				break;
			case TYP_INT:
				object.value = readInt();
				break;
			case TYP_QWORD:
				object.value = readLong();
				break;
			case TYP_WSTRING:
				object.value = readUtf8();
				break;
			case TYP_CSTRING:
				object.value = readCString();
				break;
			case TYP_GCOOR:
				// GCoor is handed this stream to read its own payload.
				object.value = new GCoor( this );
				break;
			case TYP_BUFFER:
			{
				// Read in a loop until the whole buffer is filled or the stream ends
				int rlen = 0;
				int readBufSize = readInt();
				if( readBufSize < 0 )
				{
					throw new java.io.IOException( "Error while reading BUFFER type. Invalid size: " + readBufSize );
				}
				// Reads go through a buffer of at most 8192 bytes; a size of 20000 is read in
				// pieces of up to 8192, 8192 and 3616, and a size of 0 skips the loop and yields
				// an empty array.
				int chunkSize = Math.min( readBufSize, 8192 );
				ByteArrayOutputStream collected = new ByteArrayOutputStream( chunkSize );
				byte[] chunk = new byte[chunkSize];
				int remaining = readBufSize;
				while( remaining > 0 )
				{
					// read may return fewer bytes than asked, so remaining drops by rlen each
					// pass; -1 means the stream ended early.
					rlen = this.read( chunk, 0, Math.min( chunk.length, remaining ) );
					if( rlen == -1 )
					{
						throw new java.io.IOException( "Error while reading BUFFER type. End of stream reached prematurely." );
					}
					collected.write( chunk, 0, rlen );
					remaining -= rlen;
				}
				object.value = collected.toByteArray();
				break;
			}
			case TYP_TIMETYPE:
			{
				TimeType time = new TimeType( readInt() );
				object.value = time;
				break;
			}
			case TYP_DATETYPE:
			{
				// The date payload is four bytes: a two-byte year, then one byte each for month
				// and day.
				short datetype_year = readShort();
				byte datetype_month = readByte();
				byte datetype_day = readByte();
				object.value = new DateType( datetype_year, datetype_month, datetype_day );
				break;
			}
			case TYP_UNKNOWN:
				// Codes that getTypeByCode could not map report the raw byte; mapped constants
				// without a case here fall to default.
				throw new IOException( String.format( "WARNING: Type (%d) is not mapped !!!!\n", tmpbyte ) );
			default:
				throw new IOException( String.format( "WARNING: Type (%s) is left out of enum !!!!\n", object.type.toString() ) );
		}

		return object;
	}
	
	public String readUtf8() throws IOException
	{
		String returnStr;
		short stringLen = readShort();
		if( stringLen < 0 )
		{
			throw new IOException( "Error while reading WSTRING type. Invalid length: " + stringLen );
		}
		byte buffer[] = new byte[stringLen];
		readFully( buffer, 0, stringLen );
		try
		{
			returnStr = new String( buffer, 0, stringLen, "UTF-8" );
		}
		catch( Exception e )
		{
			DebugLogger.D3( getClass().toString(), "readUtf8, cant decode string to UTF-8" );
			returnStr = "";
		}
			
		return returnStr;
	}
}
