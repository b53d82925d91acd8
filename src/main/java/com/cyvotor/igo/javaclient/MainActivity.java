package com.cyvotor.igo.javaclient;

import android.os.Bundle;

import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.PicturePickerResultHandler;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.intentprocessers.BackgroundStartProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.NavigateToProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;
import com.cyvotor.igo.javaclient.view.MeasurerView;

/**
 * The launcher activity: the intent processers and result handlers it takes, then the load
 * animation and the loader thread. The loader thread offers the launch intent to the processers
 * once loading is done.
 */
public class MainActivity extends IgoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// When screen sizes cannot be detected, nothing below runs.
	if (!MeasurerView.detectScreenSizes(this))
	    return;
	addIntentProcesser(new GeoIntentProcesser());
	addIntentProcesser(new NavigateToProcesser());
	addIntentProcesser(new ViewContactAddressProcesser(this));
	addIntentProcesser(new OldFormatContactAddressProcesser(this));
	addIntentProcesser(new HTCContactAddressProcesser());
	addIntentProcesser(new BackgroundStartProcesser());
	addActivityResultHandler(new PicturePickerResultHandler());
	// The same instance goes to the result handler, so the handler deletes or keeps the contact
	// this instance inserted.
	MailSmsContacts contacts = new MailSmsContacts();
	registerFunctorCollection(contacts);
	addActivityResultHandler(new EditContactResultHandler(contacts));
	// Processers, handlers and functors are in place before loading starts, since the loader
	// thread offers the launch intent once loading is done.
	showLoadAnimation();
	startLoaderThread();
    }
}
