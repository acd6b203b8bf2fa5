/*
 * Checks the static PSGN_ calls of PSGNUnity against the in-memory PSGN class. Each test builds a
 * fresh game activity and calls PSGN_started before anything else. Answers reach the test as log
 * lines under the tag "Unity". lastUnityMessage runs the main looper first, so answers posted to
 * the main thread are counted. lastUnityJSON then checks the "Object.Method: " prefix and parses
 * the rest as JSON. doAction returns the newest alert dialog, so tests can press its buttons.
 */
package com.quabelia.psgn.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class PSGNUnityTest
{
	private Activity game;


	@Before
	public void startGame()
	{
		game = Robolectric.buildActivity( PSGNUnity.class ).setup().get();
		PSGNUnity.PSGN_started( game );
	}


	private static String lastUnityMessage()
	{
		shadowOf( Looper.getMainLooper() ).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "Unity" );
		return logs.isEmpty() ? null : logs.get( logs.size() - 1 ).msg;
	}


	private static JSONObject lastUnityJSON( String prefix ) throws Exception
	{
		String message = lastUnityMessage();
		// The whole message is the failure text, so a wrong prefix shows what Unity actually
		// received.
		assertTrue( message, message.startsWith( prefix ) );
		return new JSONObject( message.substring( prefix.length() ) );
	}


	private AlertDialog doAction( String action, String json )
	{
		PSGNUnity.PSGN_doAction( game, action, json );
		// The action's dialog is shown from queued main-thread work, so the looper must run before
		// getLatestAlertDialog can see it.
		shadowOf( Looper.getMainLooper() ).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	@Test
	public void androidStartsPSGNUnityAsTheUnityActivity()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage( "com.ka" );
		assertEquals( PSGNUnity.class.getName(), launch.getComponent().getClassName() );
		Activity launched = Robolectric.buildActivity( PSGNUnity.class, launch ).setup().get();
		// Building the launch activity is expected to make it UnityPlayer.currentActivity.
		assertSame( launched, UnityPlayer.currentActivity );
	}


	@Test
	public void initAnswersOkWhenReadyAndTellsOfThePlayer()
	{
		PSGNUnity.PSGN_setUserChangeHandler( "Game", "OnUserChanged" );
		PSGNUnity.PSGN_init( game, "Game", "OnReady" );
		assertEquals( "Game.OnReady: OK", lastUnityMessage() );
		// Exactly one OnUserChanged OK is expected. The handler set before init is told once, when
		// init signs the local player in, and init then answers OnReady.
		assertEquals( 1, ShadowLog.getLogsForTag( "Unity" ).stream().filter( l -> l.msg.equals( "Game.OnUserChanged: OK" ) ).count() );
		assertTrue( PSGNUnity.PSGN_isPSGNReady() );
		assertFalse( PSGNUnity.PSGN_isFBConnected() );
	}


	@Test
	public void getDataSendsTheValuesAndNoneForMalformedJSON() throws Exception
	{
		// The nested "board" object must come back as an object, next to the plain values.
		PSGNUnity.PSGN_getData( "scores", "{\"board\":{\"top\":10},\"name\":\"Ann\",\"level\":3}", "Game", "OnData" );
		JSONObject answer = lastUnityJSON( "Game.OnData: " );
		assertEquals( 10, answer.getJSONObject( "board" ).getInt( "top" ) );
		assertEquals( "Ann", answer.getString( "name" ) );
		assertEquals( 3, answer.getInt( "level" ) );

		// A malformed value string still gets an answer, but with none of the given values. The
		// overload without values answers the same way.
		PSGNUnity.PSGN_getData( "scores", "{\"board\":", "Game", "OnData" );
		assertFalse( lastUnityJSON( "Game.OnData: " ).has( "board" ) );
		PSGNUnity.PSGN_getData( "scores", "Game", "OnNoValues" );
		assertFalse( lastUnityJSON( "Game.OnNoValues: " ).has( "board" ) );
	}


	@Test
	public void playerDataIsSavedAndMalformedJSONChangesNothing() throws Exception
	{
		PSGNUnity.PSGN_setGamePlayerData( "{\"name\":\"Ann\",\"level\":3}" );
		// The second, malformed save must change nothing, so level 3 from the first save remains.
		PSGNUnity.PSGN_setGamePlayerData( "{\"level\":" );
		assertEquals( 3, new JSONObject( PSGNUnity.PSGN_getGamePlayerData() ).getInt( "level" ) );

		// The remote data is answered from the saved player data, so the name saved above comes
		// back.
		PSGNUnity.PSGN_getRemoteGamePlayerData( "Game", "OnRemote" );
		assertEquals( "Ann", lastUnityJSON( "Game.OnRemote: " ).getString( "name" ) );
	}


	@Test
	public void unlicensedCheckAnswersOnTheFailMethod() throws Exception
	{
		PSGNUnity.PSGN_checkLicense( "Game", "OnLicensed", "OnUnlicensed" );
		// The licence check always refuses here, with a "reason" value, and the answer must go to
		// the method named third.
		assertTrue( lastUnityJSON( "Game.OnUnlicensed: " ).has( "reason" ) );
	}


	@Test
	public void propertiesReadBackAndEmptyWhenNeverSet()
	{
		PSGNUnity.PSGN_setProperty( game, "difficulty", "hard" );
		assertEquals( "hard", PSGNUnity.PSGN_getProperty( "difficulty" ) );
		// A property that was never set reads as "", not null.
		assertEquals( "", PSGNUnity.PSGN_getProperty( "never set" ) );
	}


	private static int runningActivities()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "PSGN" );
		// Parses the newest "PSGN" log line, for example "running activities: 2" into 2. Any other
		// newest PSGN line makes parseInt throw.
		return Integer.parseInt( logs.get( logs.size() - 1 ).msg.replace( "running activities: ", "" ) );
	}


	@Test
	public void sessionCallsCountTheRunningActivities()
	{
		// The test compares against the count logged before, not a fixed number, because starting
		// the game has already logged one.
		int started = runningActivities();
		PSGNUnity.PSGN_startResume( game );
		assertEquals( started + 1, runningActivities() );
		PSGNUnity.PSGN_paused( game );
		assertEquals( started, runningActivities() );
		PSGNUnity.PSGN_pauseStop( game );
		// pauseStop must end one below the count at the start, and paused must give back what
		// startResume added.
		assertEquals( started - 1, runningActivities() );
	}


	@Test
	public void billingResultsReachTheirMethodsWithDebugTraces() throws Exception
	{
		// The arguments are the object, then the success, fail, cancel and restore methods, as the
		// assertions below pair them.
		PSGNUnity.PSGN_setBilling( "Store", "OnBought", "OnBuyFailed", "OnCancelled", "OnRestored" );
		PSGNUnity.PSGN_setProperty( game, "GXDEBUG", "0" );
		// Buy answers unpaid unless purchaseSucceeds is set, so the item values must reach the
		// fail method.
		doAction( "buy", "{\"item\":\"gems\"}" ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		assertEquals( "gems", lastUnityJSON( "Store.OnBuyFailed: " ).getString( "item" ) );
		// With GXDEBUG "0", nothing may be logged under "PSGNUnity".
		assertTrue( ShadowLog.getLogsForTag( "PSGNUnity" ).isEmpty() );

		PSGNUnity.PSGN_setProperty( game, "GXDEBUG", "1" );
		doAction( "buy", "{\"item\":\"gems\"}" ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		assertEquals( "gems", lastUnityJSON( "Store.OnCancelled: " ).getString( "item" ) );
		doAction( "store", "" ).getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
		// Restore answers with no values, so the JSON object is empty.
		assertEquals( 0, lastUnityJSON( "Store.OnRestored: " ).length() );
		// With GXDEBUG "1", the first "PSGNUnity" line must be a debug stack trace.
		assertTrue( ShadowLog.getLogsForTag( "PSGNUnity" ).get( 0 ).msg.startsWith( "Debug Stack Trace:" ) );
	}


	@Test
	public void dialogEventsReachUnity()
	{
		PSGNUnity.PSGN_setDialogOpenedHandler( "Game", "OnDialogOpened" );
		PSGNUnity.PSGN_setDialogClosedHandler( "Game", "OnDialogClosed" );
		// Showing the dialog must call the opened handler, and dismissing it below must call the
		// closed handler.
		AlertDialog dialog = doAction( "leaderboard", "" );
		assertEquals( "Game.OnDialogOpened: OK", lastUnityMessage() );
		dialog.dismiss();
		assertEquals( "Game.OnDialogClosed: OK", lastUnityMessage() );
	}


	@Test
	public void actionsRunWithStringValuesAndNoneForMalformedJSON() throws Exception
	{
		AlertDialog dialog = doAction( "leaderboard", "{\"level\":3}" );
		assertEquals( "leaderboard", shadowOf( dialog ).getTitle().toString() );
		// Values reach the action as strings, so level 3 appears in the dialog's JSON as "3".
		assertEquals( "3", new JSONObject( shadowOf( dialog ).getMessage().toString() ).get( "level" ) );
		// Malformed JSON runs the action with no values, so the dialog's message is "{}".
		assertEquals( "{}", shadowOf( doAction( "leaderboard", "{\"level\"" ) ).getMessage().toString() );

		PSGNUnity.PSGN_showIcon( game );
		shadowOf( Looper.getMainLooper() ).idle();
		// The icon is taken as the first child of the content frame, where the action added it.
		// The same view is hidden below, so the hide call must reuse it rather than add another.
		View icon = ( (ViewGroup)game.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( View.VISIBLE, icon.getVisibility() );
		PSGNUnity.PSGN_hideIcon( game );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( View.GONE, icon.getVisibility() );
	}
}
