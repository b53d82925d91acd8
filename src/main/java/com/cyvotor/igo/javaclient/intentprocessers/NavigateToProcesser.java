/*
 * Handles the app's own NAVIGATE_TO action when the intent has the address MIME type. It reads the
 * coordinate and structured address extras. If the position is valid and coordinates are preferred
 * (the default), it jumps to the position and returns true. Otherwise it builds a
 * StructuredAddress and returns the resolver's result. With the preference on, the address is used
 * alone; with it off, the address is passed together with the position to jumpToAddressOrPosition.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class NavigateToProcesser implements IIntentProcesser {

	/**
	 * These action, extra and MIME strings are the contract other apps must use to build a
	 * matching intent.
	 */
	public static String ACTION_NAVIGATE_TO = "com.cyvotor.igo.javaclient.NAVIGATE_TO";

	public static String EXTRA_LATITUDE = "com.cyvotor.igo.address.LATITUDE";
	public static String EXTRA_LONGITUDE = "com.cyvotor.igo.address.LONGITUDE";
	public static String EXTRA_COUNTRY = "com.cyvotor.igo.address.COUNTRY";
	public static String EXTRA_STATE = "com.cyvotor.igo.address.STATE";
	public static String EXTRA_CITY = "com.cyvotor.igo.address.CITY";
	public static String EXTRA_STREET = "com.cyvotor.igo.address.STREET";
	public static String EXTRA_ZIP = "com.cyvotor.igo.address.ZIP";
	public static String EXTRA_PREFER_COORDINATE_OVER_ADDRESS = "com.cyvotor.igo.address.PREFER_COORDINATE_OVER_ADDRESS";
	public static String EXTRA_NUMBER = "com.cyvotor.igo.address.NUMBER";
	
	public static String MIMETYPE = "vnd.cyvotor.igo.item/address";

    @Override
    public boolean matchesIntent(Intent intent)
    {
    	return ACTION_NAVIGATE_TO.equals(intent.getAction())
	      && MIMETYPE.equals(intent.getType());
    }

    @Override
    public boolean processIntent(Intent intent)
    {
    	if (matchesIntent(intent))
    	{
			// Stays true when the position branch is taken, because jumpToPosition returns no
			// result here.
			boolean ret = true;

			// A missing extra counts as preferring coordinates.
			boolean preferPositionOverAddress = intent.getBooleanExtra(EXTRA_PREFER_COORDINATE_OVER_ADDRESS, true);

			// 250.0 is out of range, so a missing extra gives an invalid position
			double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 250.0);
			double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 250.0);
			GCoor position = new GCoor(latitude, longitude);
			
			// For example, latitude 47.5 and longitude 19.0 with the default preference jump
			// straight to the position, and the address extras are not read.
			if (position.isValid() && preferPositionOverAddress)
			{
    			AddressResolver.getResolver().jumpToPosition(position);
			}
			else
			{
				String country = intent.getStringExtra(EXTRA_COUNTRY);
				String state = intent.getStringExtra(EXTRA_STATE);
				String city = intent.getStringExtra(EXTRA_CITY);
				String street = intent.getStringExtra(EXTRA_STREET);
				String zip = intent.getStringExtra(EXTRA_ZIP);
				
				StructuredAddress address = new StructuredAddress(country, state, city, street, zip);

				// With the preference on, the position is invalid at this point, so only the
				// address is used. With it off, the position is passed as a fallback even if it is
				// invalid.
				ret = preferPositionOverAddress ?
					AddressResolver.getResolver().jumpToAddress(address) :
					AddressResolver.getResolver().jumpToAddressOrPosition(address, position);
			}

			return ret;
    	}
    	
        return false;
    }

}
