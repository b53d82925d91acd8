/*
 * Handles intents whose extras hold a nested bundle "REVERSE_ADDR_ON_MAP_BUNDLE" with an "Address"
 * string, and sends that text to the selective address jump. Only a non-empty address matches.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.address.AddressResolver;

public class HTCContactAddressProcesser implements IIntentProcesser {
	
	/**
	 * Returns null when the extras, the nested bundle or the key is missing.
	 */
	private String getAddressFromIntent(Intent intent) {
		String address = null;
		
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			final Bundle data = extras.getBundle("REVERSE_ADDR_ON_MAP_BUNDLE");
			if (data != null) {
				address = data.getString("Address");
			}
		}
		
		return address;
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		String address = getAddressFromIntent(intent);
		return ((address != null) && !address.isEmpty());
	}

	@Override
	public boolean processIntent(Intent intent) {
		boolean handled = false;
		
		String address = getAddressFromIntent(intent);
		// Repeats the matchesIntent check directly, so an empty or missing address returns false.
		if ((address != null) && !address.isEmpty()) {
			handled = true;
			AddressResolver.getResolver().jumpToAddressSelective(null, address);
		}
		
		return handled;
	}
}
