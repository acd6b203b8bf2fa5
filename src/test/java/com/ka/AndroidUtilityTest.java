/*
 * Drives the AndroidUtility singleton from a PSGNUnity activity built by Robolectric, and checks
 * what the player would get: toasts, a progress dialog, and the WebViewActivity it starts with its
 * client callbacks, back handling and "Android" bridge. Each test starts a fresh game activity in
 * startGame. Robolectric only records the intents that an activity starts, so startedWebView takes
 * the next recorded intent and builds WebViewActivity from it by hand. Messages for Unity come
 * back as log lines under the tag "Unity", since UnityPlayer.UnitySendMessage logs them there, and
 * lastUnityMessage gives the newest one or null.
 */
package com.ka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quabelia.psgn.unity.PSGNUnity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class AndroidUtilityTest
{
	/**
	 * Nothing is fetched: Robolectric's WebView only records the address it is asked to load, so
	 * any address works here.
	 */
	private static final String URL = "https://example.com/more-apps";

	private Activity game;


	@Before
	public void startGame()
	{
		// setup() takes the activity through create, start and resume, which leaves it in the
		// state it has after a launch.
		game = Robolectric.buildActivity( PSGNUnity.class ).setup().get();
	}


	private WebViewActivity startedWebView()
	{
		// This takes the intent recorded by the last startActivity and removes it from the queue,
		// so call it once after each call that opens a web view. It gives null when nothing was
		// started.
		Intent intent = shadowOf( game ).getNextStartedActivity();
		// Building the activity from that intent lets it read the extras that AndroidUtility put
		// there.
		return Robolectric.buildActivity( WebViewActivity.class, intent ).setup().get();
	}


	private static WebView webViewOf( Activity activity )
	{
		// The web view is taken to be the only child of the content frame, or at least the first
		// one. A layout that puts another view first would break every caller.
		return (WebView)( (ViewGroup)activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}


	private static String lastUnityMessage()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "Unity" );
		// Log items are kept in the order they were written, so the last one is the newest. Null
		// means nothing was sent to Unity, which customWebViewWithoutBackClosesOnLoadError relies
		// on.
		return logs.isEmpty() ? null : logs.get( logs.size() - 1 ).msg;
	}


	@Test
	public void toastShowsTheTextShortOrLong()
	{
		// As the assertions show, true asks for a short toast and false for a long one.
		AndroidUtility.instance().showToast( "Saved", true );
		assertEquals( "Saved", ShadowToast.getTextOfLatestToast() );
		assertEquals( Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration() );

		AndroidUtility.instance().showToast( "Level up", false );
		assertEquals( Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration() );
	}


	@Test
	public void progressDialogShowsUntilHidden()
	{
		// Hiding before anything was shown must not create a dialog. getLatestDialog is null here
		// because no dialog has been shown in this test.
		AndroidUtility.instance().hideProgressDialog();
		assertNull( ShadowDialog.getLatestDialog() );

		AndroidUtility.instance().showProgressDialog( "Loading", "Please wait" );
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		assertTrue( dialog.isIndeterminate() );
		// With isCancelable false, back cannot close the dialog, so only hideProgressDialog ends
		// it.
		assertFalse( shadowOf( dialog ).isCancelable() );
		assertEquals( "Loading", shadowOf( dialog ).getTitle().toString() );
		assertEquals( "Please wait", shadowOf( dialog ).getMessage().toString() );

		AndroidUtility.instance().hideProgressDialog();
		assertFalse( dialog.isShowing() );
	}


	@Test
	public void webViewLoadsShowsTheSpinnerAndBackClosesIt()
	{
		// For this mixed-case mobile address the test expects the extra user-agent text.
		// closeLinkClosesTheWebView expects that text to be absent for URL, so the user agent
		// depends on the address that is opened.
		AndroidUtility.instance().showWebView( "https://mobile.TWITTER.com/game" );
		WebViewActivity webViewActivity = startedWebView();
		WebView webView = webViewOf( webViewActivity );
		assertEquals( "https://mobile.TWITTER.com/game", shadowOf( webView ).getLastLoadedUrl() );
		assertTrue( webView.getSettings().getUserAgentString().contains( "Droid Build/ESD20" ) );

		WebViewClient client = shadowOf( webView ).getWebViewClient();
		// Robolectric's WebView fires no load events, so the test calls the client in the order a
		// real load would: started, which shows the spinner, then finished, which must hide it.
		client.onPageStarted( webView, URL, null );
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue( spinner.isShowing() );
		client.onPageFinished( webView, URL );
		assertFalse( spinner.isShowing() );

		// Back is expected to finish the activity and also tell Unity, with this exact object,
		// method and text.
		webViewActivity.onBackPressed();
		assertTrue( webViewActivity.isFinishing() );
		assertEquals( "AndroidUtilityManager.WebViwClosed: Web View Closed", lastUnityMessage() );
	}


	@Test
	public void closeLinkClosesTheWebView()
	{
		AndroidUtility.instance().showWebView( URL );
		WebViewActivity webViewActivity = startedWebView();
		WebView webView = webViewOf( webViewActivity );
		assertFalse( webView.getSettings().getUserAgentString().contains( "Droid Build/ESD20" ) );
		WebViewClient client = shadowOf( webView ).getWebViewClient();

		// False means the web view goes on loading an ordinary link itself. True for the close:
		// scheme means the client handled that link by finishing the activity.
		assertFalse( client.shouldOverrideUrlLoading( webView, URL + "/page2" ) );
		assertFalse( webViewActivity.isFinishing() );
		assertTrue( client.shouldOverrideUrlLoading( webView, "close://done" ) );
		assertTrue( webViewActivity.isFinishing() );
	}


	@Test
	public void customWebViewWithoutBackClosesOnLoadError()
	{
		// With the second flag true the window must lack a title and with the fourth false there
		// is no "Android" bridge. With the third true, back does nothing and a load error finishes
		// the activity.
		AndroidUtility.instance().showCustomWebView( URL, true, true, false );
		WebViewActivity webViewActivity = startedWebView();
		WebView webView = webViewOf( webViewActivity );
		assertTrue( webViewActivity.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );
		assertNull( shadowOf( webView ).getJavascriptInterface( "Android" ) );

		webViewActivity.onBackPressed();
		assertFalse( webViewActivity.isFinishing() );
		// Null shows that the ignored back press also sent no closed message to Unity.
		assertNull( lastUnityMessage() );

		shadowOf( webView ).getWebViewClient().onReceivedError( webView, -2, "host lookup failed", URL );
		assertTrue( webViewActivity.isFinishing() );
	}


	@Test
	public void nookBridgeOpensTheShopAndClosesTheWebView()
	{
		AndroidUtility.instance().showCustomWebView( URL, false, false, true );
		WebViewActivity webViewActivity = startedWebView();
		WebView webView = webViewOf( webViewActivity );
		assertFalse( webViewActivity.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );
		// With these flags, a load error leaves the activity open. Compare with the previous test,
		// where the same error closes it.
		shadowOf( webView ).getWebViewClient().onReceivedError( webView, -2, "host lookup failed", URL );
		assertFalse( webViewActivity.isFinishing() );

		JavaScriptInterface android = (JavaScriptInterface)shadowOf( webView ).getJavascriptInterface( "Android" );
		// The shop intent is looked for on the application's shadow, and it must carry
		// FLAG_ACTIVITY_NEW_TASK. Android requires that flag when an activity is started from a
		// context that is not an activity.
		android.launchShopDetails( "2940000000001" );
		Intent shop = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( "com.bn.sdk.shop.details", shop.getAction() );
		assertEquals( "2940000000001", shop.getStringExtra( "product_details_ean" ) );
		assertNotEquals( 0, shop.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK );

		android.destroyMoreApps();
		assertTrue( webViewActivity.isFinishing() );
		assertEquals( "AndroidUtilityManager.WebViwClosed: Web View Closed", lastUnityMessage() );

		// The third flag is true here, as in the test above where back was ignored, yet
		// destroyMoreApps must still close the web view.
		AndroidUtility.instance().showCustomWebView( URL, false, true, true );
		WebViewActivity withoutBack = startedWebView();
		( (JavaScriptInterface)shadowOf( webViewOf( withoutBack ) ).getJavascriptInterface( "Android" ) ).destroyMoreApps();
		assertTrue( withoutBack.isFinishing() );
	}


	@Test
	public void dataPathAndMessagesReachTheGame()
	{
		// The data path must equal the game activity's own files directory.
		assertEquals( game.getFilesDir().getAbsolutePath(), AndroidUtility.instance().getInternalDataPath() );

		// The logged form is "object.method: message", so these three arguments give the text
		// below.
		AndroidUtility.instance().UnitySendMessage( "GameManager", "OnReady", "hello" );
		assertEquals( "GameManager.OnReady: hello", lastUnityMessage() );
	}
}
