/*
 * Handles content URIs with host "contacts" that point at a legacy contact-method row. It takes
 * the person and row ids from the path, queries the DATA column of that row and treats it as
 * address text. The text is geocoded through GPSUtils if possible; otherwise it goes to the
 * selective address jump. Returns true only when a row was found.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

public class OldFormatContactAddressProcesser implements IIntentProcesser {

	/**
	 * Used only to reach the content resolver for the contact query.
	 */
	private Context mContext;
	
	public OldFormatContactAddressProcesser(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	public boolean matchesIntent(Intent intent) {
		if (ContentResolver.SCHEME_CONTENT.equals(intent.getScheme())
			&& (intent.getData() != null))
		{
			return "contacts".equals(intent.getData().getHost());
		}
		return false;
	}

	@Override
	public boolean processIntent(Intent intent) {
		boolean retVal = false;
		
		if (matchesIntent(intent)) {
		    // The path is expected to be /people/{person}/contact_methods/{id}. After splitting,
		    // indexes 2 and 4 are those ids. A shorter path is no contact method: false.
		    String[] ids = intent.getData().getPath().split("/");
		    if (ids.length < 5)
		        return retVal;
		    // For "/people/12/contact_methods/7" the split gives an empty first element, so ids[2]
		    // is "12" and ids[4] is "7", bound to the two placeholders in order.
		    Cursor cur = mContext.getContentResolver().query(
					Contacts.ContactMethods.CONTENT_URI,
					new String[] { Contacts.ContactMethods.DATA },
					"contact_methods.person=? AND contact_methods._id=?",
					new String[] { ids[2] , ids[4] }, null);
			
			// With no matching row, retVal stays false but the cursor is still closed below.
			if (cur.moveToFirst()) {
				String address = cur.getString(0);

                final GCoor position = GPSUtils.getPositionFromAddress(address);
                if (position != null) {
                        AddressResolver.getResolver().jumpToPosition(position);
                } else {
                        AddressResolver.getResolver().jumpToAddressSelective(null, address);
                }
                
				retVal = true;
			}
			cur.close();
		}
		
		return retVal;
	}

}
