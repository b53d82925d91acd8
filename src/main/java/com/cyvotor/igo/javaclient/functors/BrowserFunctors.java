/*
 * Opens a web page in a browser for callers that use the "android.open_webpage" key, which
 * registerFunctors passes to the AndroidGo singleton with this object and the method name.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class BrowserFunctors implements IFunctorCollection
{
	/**
	 * If necessary prepend http:// to url and display it in webbrowser
	 * @param url address to page
	 */
	public void openWebPage(String url)
	{
		Intent launchbrowser = new Intent( Intent.ACTION_VIEW );
		url = url.trim();
		if ( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
			url = "http://" + url;
		launchbrowser.setDataAndType( Uri.parse( url ), "text/html" );
		launchbrowser.addCategory( Intent.CATEGORY_BROWSABLE );
		Application.getIgoActivity().startActivity( launchbrowser );
	}

	@Override
	public void registerFunctors() 
	{
		AndroidGo andgo = AndroidGo.getInstance();
		andgo.registerFunctor("android.open_webpage", this, "openWebPage");
	}
}
