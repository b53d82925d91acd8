/*
 * Rolls back or keeps the contact entry that was recently inserted, depending on how the edit
 * screen started under REQUEST_CODE returns.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.functors.MailSmsContacts;

public class EditContactResultHandler implements IActivityResultHandler {
    public final static int REQUEST_CODE = 1249;
    private MailSmsContacts mMailSmsContacts;

    public EditContactResultHandler(MailSmsContacts mailSmsContacts) {
        mMailSmsContacts = mailSmsContacts;
    }


    public int getHandledRequestCode() {
        return REQUEST_CODE;
    }

    public void handleActivityResult(int resultCode, Intent data) {
        // Any code other than RESULT_OK, including a cancel, deletes the inserted entry.
        if ((resultCode != Activity.RESULT_OK)) {
            mMailSmsContacts.deleteRecentlyInserted();
        } else {
            // resetting the recently inserted object
            mMailSmsContacts.resetRecentlyInserted();
        }
    }
}
