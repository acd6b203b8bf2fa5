package com.ka;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity
{
	private WebView _webView;
	private ProgressDialog _spinner;
	private boolean _disableBackButton;
	private boolean _isNook;
	private static WebViewActivity _instance;


	public static WebViewActivity instance()
	{
		return _instance;
	}
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		_instance = this;
		_spinner = new ProgressDialog( this );
		_spinner.requestWindowFeature( Window.FEATURE_NO_TITLE );
		_spinner.setMessage( "Loading..." );
		
		// getExtras() is used without a check, so the activity must be started with extras, and
		// "url" must be among them because it is lowercased below.
		_disableBackButton = getIntent().getExtras().getBoolean( "disableBackButton", false );
		_isNook = getIntent().getExtras().getBoolean( "isNook", false );
		
		if( getIntent().getExtras().getBoolean( "disableTitle", false ) )
		{
			Log.i( "KA-WVA", "disabling title in web view window" );
			// Has to run before setContentView, which setUpWebView calls, so this must stay ahead
			// of that call.
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		}
		
		String url = getIntent().getExtras().getString( "url" );
		setUpWebView( url.toLowerCase().contains( "twitter" ) );

		_webView.loadUrl( url );
	}
	
	
	public static WebView createWebView( Context context )
	{
		WebView webView = new WebView( context );
		webView.setWebChromeClient( new WebChromeClient() );
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.getSettings().setUseWideViewPort( true );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setPluginsEnabled( true );
		webView.getSettings().setAllowFileAccess( true );
		webView.getSettings().setGeolocationEnabled( true );
		webView.getSettings().setSupportZoom( true );
		webView.getSettings().setSaveFormData( true );
		webView.getSettings().setSavePassword( true );
		webView.getSettings().setAppCacheEnabled( true );
		webView.getSettings().setDatabaseEnabled( true );
		return webView;
	}
	

	private void setUpWebView( boolean setUserAgentString )
	{
		_webView = createWebView( this );
		
		// The bridge is exposed to page scripts as "Android" only when isNook is set.
		if( _isNook )
		{
			/*handle the js interface call */
	        _webView.addJavascriptInterface(new JavaScriptInterface(getApplicationContext()), "Android");
        }

		_webView.setWebViewClient( new P31WebViewClient() );

		if( setUserAgentString )
			_webView.getSettings().setUserAgentString( "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17" );

		setContentView( _webView );
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The field is cleared only if it still points here, so a newer activity created before
		// this one is destroyed stays reachable.
		if( _instance == this )
			_instance = null;
	}
	
	
	@Override
	public void onBackPressed()
	{
		if( !_disableBackButton )
		{
			AndroidUtility.instance().UnitySendMessage( "AndroidUtilityManager", "WebViwClosed", "Web View Closed" );
			super.onBackPressed();
		}
	}
	
	
	private class P31WebViewClient extends WebViewClient
	{
		@Override
	    public boolean shouldOverrideUrlLoading( WebView view, String url )
	    {
			boolean intercepted = false;
			if( url.startsWith( "close://" ) )
			{
				Log.d( "KA-WVA", "found close:// link. getting out of here and dismissing web view" );
				WebViewActivity.this.finish();
				intercepted = true;
			}
			
	        return intercepted;
	    }


		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			super.onReceivedError( view, errorCode, description, failingUrl );
			// Hides the spinner that onPageStarted showed, since onPageFinished may not follow an
			// error.
			_spinner.dismiss();

			// with the back button disabled there is no other way out, so close on error
			if( _disableBackButton )
			{
				Log.i( "KA-WVA", "received error with the back button disabled. Closing web view: " + description );
				WebViewActivity.this.finish();
			}
		}


		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			super.onPageStarted( view, url, favicon );
			// Shown on each page start, redirects included, and dismissed by onPageFinished or
			// onReceivedError.
			_spinner.show();
		}

		
	    @Override
	    public void onPageFinished( WebView view, String url )
	    {
	    	super.onPageFinished( view, url );
	    	_spinner.dismiss();
	    }
	}
}
