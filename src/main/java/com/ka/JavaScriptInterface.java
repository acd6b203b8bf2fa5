package com.ka;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/*
 * The bridge that allows interaction between the JS and android
 */
public class JavaScriptInterface
{
	/**
	 * Given the application context, so starting activities from here needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	Context mContext;

	/** Instantiate the interface and set the context */
	JavaScriptInterface(Context c)
	{
		mContext = c;
	}

	/** Launch the Shop Details page. This is the js interface call */
	@JavascriptInterface
	public void launchShopDetails( String ean )
	{
		System.out.println( "App ean is = " + ean );
		Intent i = new Intent();
		i.setAction( "com.bn.sdk.shop.details" );
		i.putExtra( "product_details_ean", ean );
		i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		mContext.startActivity( i );
	}

	/**
	 * Destroys the More Apps Page on the UI thread the way a back press does, even with the back button disabled.
	 */
	@JavascriptInterface
	public void destroyMoreApps()
	{
		// Interface calls arrive off the UI thread. A live WebViewActivity is required, because
		// instance() is null after its onDestroy.
		WebViewActivity.instance().runOnUiThread( new Runnable()
		{
			public void run()
			{
				AndroidUtility.instance().UnitySendMessage( "AndroidUtilityManager", "WebViwClosed", "Web View Closed" );
				WebViewActivity.instance().finish();
			}
		} );
	}
}
