/*
 * Handles ACTION_VIEW intents for a postal-address item from the contacts provider. If the intent
 * has no MIME type, the type is resolved from the URI. processIntent reads the first row's postal
 * columns into a StructuredAddress, with nulls turned into "", and flattens the formatted address
 * to one line. It then looks through the raw contact's data rows for a stored coordinate row with
 * a custom MIME type. If one is found, DATA1 and DATA2 are parsed as latitude and longitude and
 * the map jumps there. Otherwise the structured and full address go to the selective address jump.
 * The result is true whenever the first query returned a row, whichever jump follows.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class ViewContactAddressProcesser implements IIntentProcesser {
	private static final String logname = "ViewContactAddressProcesser";
	private Context mContext;
	
	public ViewContactAddressProcesser(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	public boolean matchesIntent(Intent intent) {
		/* Test if the intent is an attempt to view a street address of a contact */
		final Uri intentUri = intent.getData();
		// Any exception while resolving the type leaves it null, which makes the match fail
		// instead of throwing.
		String type = null;
		try {
			if (intent.getType() != null) {
				type = intent.getType();
			} else {
				type = mContext.getContentResolver().getType(intentUri);
			}
		} catch (Exception e) {
			/* Ignore */
		}
		
		// All conditions must hold: view action, content scheme, contacts authority and the
		// structured-postal item type.
		return (Intent.ACTION_VIEW.equals(intent.getAction())
				&& ContentResolver.SCHEME_CONTENT.equals(intent.getScheme())
				&& (intentUri != null)
				&& ContactsContract.AUTHORITY.equals(intentUri.getHost())
				&& (type != null)
				&& StructuredPostal.CONTENT_ITEM_TYPE.equals(type));
	}

	@Override
	public boolean processIntent(Intent intent) {
		boolean retVal = false;
		
		if (matchesIntent(intent)) {
			final ContentResolver contentProvider = mContext.getContentResolver();
			
			/* Get needed content */
			final Cursor cur = contentProvider.query(intent.getData(), null, null, null, null);
			
			/* Structured postal columns: country, region, city, street, postcode, formatted address */
			final int countryIndex = cur.getColumnIndex(StructuredPostal.COUNTRY);
			final int stateIndex = cur.getColumnIndex(StructuredPostal.REGION);
			final int cityIndex = cur.getColumnIndex(StructuredPostal.CITY);
			final int streetIndex = cur.getColumnIndex(StructuredPostal.STREET);
			final int zipIndex = cur.getColumnIndex(StructuredPostal.POSTCODE);
			final int fullAddrIndex = cur.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
			// The raw contact id is needed to find the coordinate row stored under the same raw
			// contact.
			final int rawContactIdIndex = cur.getColumnIndex(Data.RAW_CONTACT_ID);
			
			// The return value reflects only whether the address row exists, not whether a
			// coordinate was found later.
			retVal = cur.moveToFirst();
			if (retVal) {
				// Mapping null columns to "" means the address fields and the log line never hold
				// null.
				final StructuredAddress address = new StructuredAddress(cur.isNull(countryIndex) ? "" : cur.getString(countryIndex),
						cur.isNull(stateIndex) ? "" : cur.getString(stateIndex),
						cur.isNull(cityIndex) ? "" : cur.getString(cityIndex),
						cur.isNull(streetIndex) ? "" : cur.getString(streetIndex),
						cur.isNull(zipIndex) ? "" : cur.getString(zipIndex));
				
				String fullAddr = cur.isNull(fullAddrIndex) ? "" : cur.getString(fullAddrIndex);
				// For example "1 Main St\nSpringfield" becomes "1 Main St Springfield".
				fullAddr = fullAddr.replaceAll("\n", " ");
				DebugLogger.D5(logname, String.format("Country = '%s', state = '%s', city = '%s', street = '%s', zip = '%s'. Full addr.: '%s'",
					address.country, address.state, address.city, address.street, address.zip, fullAddr));	
					
				final int rawId = cur.getInt(rawContactIdIndex);
				
				/* Try to get GCOOR info */
				final Uri rawUri = ContentUris.withAppendedId(ContactsHelper.RawContacts.CONTENT_URI, rawId);
				final Uri dataUri = Uri.withAppendedPath(rawUri, "data");
				
				DebugLogger.D5(logname, "GCOOR serach Uri: " + dataUri);	
				// The MIME type is written into the selection string as a literal, so no selection
				// arguments are passed.
				final Cursor cur2 = contentProvider.query(dataUri, null,
					String.format("%s = '%s'", "mimetype", "vnd.android.cursor.item/motonav_gcoor"),
					null, null);			

				/* Jump to the stored gcoor if there is one, otherwise resolve the address */
				if (cur2.moveToFirst())
				{
					// Coordinates are stored as text, latitude in DATA1 and longitude in DATA2,
					// and are parsed as doubles below.
					final String latStr = cur2.getString(cur2.getColumnIndex(Data.DATA1)); 
					final String lonStr = cur2.getString(cur2.getColumnIndex(Data.DATA2));
		
					DebugLogger.D5(logname, "GCOOR found: " + latStr + " " + lonStr + " !!!");	
					
					final double lat = Double.parseDouble(latStr);
					final double lon = Double.parseDouble(lonStr);
					
					AddressResolver.getResolver().jumpToPosition(new GCoor(lat, lon));
				}
				else
				{
					DebugLogger.D5(logname, "GCOOR NOT found");	
					
					AddressResolver.getResolver().jumpToAddressSelective(address, fullAddr);
				}
				
				// The second cursor is closed in both branches. The first cursor is closed only
				// after the whole lookup has finished.
				cur2.close();
			}
			
			cur.close();
		}
		
		return retVal;
	}

}
