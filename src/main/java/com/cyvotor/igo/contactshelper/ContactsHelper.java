package com.cyvotor.igo.contactshelper;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The contacts provider's URIs the contact intents are read with.
 */
public class ContactsHelper {

	/**
	 * Alias of the platform RawContacts URI, reached under this class's name.
	 */
	public static final class RawContacts {
		public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
	}
}
