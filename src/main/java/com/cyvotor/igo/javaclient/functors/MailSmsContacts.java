package com.cyvotor.igo.javaclient.functors;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

/**
 * Saves a place as a contact: inserts it with its postal address and position, then opens the
 * contact editor on it. The inserted raw contact is kept so EditContactResultHandler can delete it
 * or keep it by the editor's result.
 */
public class MailSmsContacts implements IFunctorCollection
{
	private static final String logname = "MailSmsContacts";
	/* the data row ViewContactAddressProcesser reads the position from */
	private static final String GCOOR_MIMETYPE = "vnd.android.cursor.item/motonav_gcoor";
	/* the raw contact inserted before the editor was opened */
	private Uri mRecentlyInserted = null;

	public void addContact( String name, String country, String region, String city, String street, String postcode, GCoor position )
	{
		ContentResolver cr = Application.anApplication.getContentResolver();
		// An empty raw contact is inserted first; its id ties each data row below to it.
		Uri rawContact = cr.insert( ContactsHelper.RawContacts.CONTENT_URI, new ContentValues() );
		long id = ContentUris.parseId( rawContact );

		ContentValues values = dataRow( id, StructuredName.CONTENT_ITEM_TYPE );
		values.put( StructuredName.DISPLAY_NAME, name );
		cr.insert( Data.CONTENT_URI, values );

		values = dataRow( id, StructuredPostal.CONTENT_ITEM_TYPE );
		values.put( StructuredPostal.COUNTRY, country );
		values.put( StructuredPostal.REGION, region );
		values.put( StructuredPostal.CITY, city );
		values.put( StructuredPostal.STREET, street );
		values.put( StructuredPostal.POSTCODE, postcode );
		// The one-line form of the same fields, with the empty ones left out.
		values.put( StructuredPostal.FORMATTED_ADDRESS, new StructuredAddress( country, region, city, street, postcode ).toString() );
		cr.insert( Data.CONTENT_URI, values );

		values = dataRow( id, GCOOR_MIMETYPE );
		// Latitude goes in DATA1 and longitude in DATA2, as decimal text; a reader must take them
		// in that order.
		values.put( Data.DATA1, String.valueOf( position.latitude ) );
		values.put( Data.DATA2, String.valueOf( position.longitude ) );
		cr.insert( Data.CONTENT_URI, values );

		// Kept before the editor opens so its result can delete or keep this contact. A newer
		// insert replaces one not yet handled.
		mRecentlyInserted = rawContact;
		DebugLogger.D3( logname, "inserted " + rawContact + ", opening the contact editor" );
		// The result comes back under this request code to EditContactResultHandler.
		Application.getIgoActivity().startActivityForResult( new Intent( Intent.ACTION_EDIT, rawContact ), EditContactResultHandler.REQUEST_CODE );
	}

	private static ContentValues dataRow( long rawContactId, String mimetype )
	{
		ContentValues values = new ContentValues();
		values.put( Data.RAW_CONTACT_ID, rawContactId );
		values.put( Data.MIMETYPE, mimetype );
		return values;
	}

	public void deleteRecentlyInserted()
	{
		// Null after a delete or reset, so a second call deletes nothing.
		if ( mRecentlyInserted != null )
		{
			DebugLogger.D3( logname, "deleting the recently inserted contact: " + mRecentlyInserted );
			Application.anApplication.getContentResolver().delete( mRecentlyInserted, null, null );
			mRecentlyInserted = null;
		}
	}

	public void resetRecentlyInserted()
	{
		mRecentlyInserted = null;
	}

	@Override
	public void registerFunctors()
	{
		// The engine calls addContact under this name, so the method name and its parameters must
		// match.
		AndroidGo.getInstance().registerFunctor( "android.contacts.add_contact", this, "addContact" );
	}
}
