/*
 * Reads the calls one line at a time. "back" presses back on the front activity, "click LABEL"
 * presses a button of the newest dialog, blank lines and lines starting with "#" are skipped, and
 * every other line is a call, "Target.method|arg|arg", made by reflection. After every line, even
 * one that failed, showWhatThePlayerSees lets Android's queued work run. It then starts any
 * activities that were asked for, drops the finished ones and prints only what changed. The fields
 * hold what was printed before, so that the next round can tell what is new. A line that fails is
 * printed and the run goes on.
 */
package com.ka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.quabelia.psgn.unity.PSGNUnity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part: starts the game activity as Android does, then runs the calls of the file that
 * -Dcalls names, one a line, as the game's scripts make them. Run with mvn -q test -Dtest=UnityHost -Dcalls=FILE.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHost
{
	private Activity game;
	/**
	 * This is a stack of activities: the first entry is the game and front() is the last entry.
	 * The game is never removed.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * These are the dialogs already printed as shown and not yet printed as closed.
	 */
	private final Set<Dialog> showing = new HashSet<Dialog>();
	/**
	 * This is the index into ShadowDialog.getShownDialogs up to which dialogs have been printed.
	 * That list only grows, so each round continues from here.
	 */
	private int dialogsSeen = 0;
	/**
	 * Toasts are compared by identity, so a new toast with the same text is still printed.
	 */
	private Toast lastToast;
	/**
	 * Starting from "" means that "web view closed" is not printed before any web view has opened.
	 */
	private String lastWebView = "";


	@Test
	public void run() throws Exception
	{
		// Sends Robolectric's log to standard output, so the "Unity" and "PSGN" log lines appear
		// in between the transcript lines.
		ShadowLog.stream = System.out;
		// The launch intent comes from the manifest, so the game is whichever activity the
		// manifest marks as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage( "com.ka" );
		start( launch );
		game = activities.get( 0 );
		// Without -Dcalls, Paths.get gets null and the test fails before any line runs.
		for( String line : Files.readAllLines( Paths.get( System.getProperty( "calls" ) ) ) )
		{
			System.out.println( "> " + line );
			try
			{
				// split with limit -1 keeps empty trailing fields, so
				// "AndroidUtility.showToast|Saved|true" gives three parts, and a line ending in
				// "|" passes an empty string as its last argument.
				if( line.equals( "back" ) )
					front().onBackPressed();
				else if( line.startsWith( "click " ) )
					click( line.substring( 6 ) );
				else if( !line.isEmpty() && !line.startsWith( "#" ) )
					call( line.split( "\\|", -1 ) );
			}
			catch( InvocationTargetException e )
			{
				// Reflection wraps whatever the called method threw, so printing the cause shows
				// the game's own exception.
				System.out.println( "failed: " + e.getCause() );
			}
			catch( Exception e )
			{
				System.out.println( "failed: " + e );
			}
			showWhatThePlayerSees();
		}
	}


	private void start( Intent intent ) throws ClassNotFoundException
	{
		// The intent must name a component. showWhatThePlayerSees only passes intents that do, and
		// a launch intent names its activity.
		Class<? extends Activity> activityClass = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
		activities.add( Robolectric.buildActivity( activityClass, intent ).setup().get() );
	}


	private Activity front()
	{
		return activities.get( activities.size() - 1 );
	}


	private WebView webView()
	{
		// There is a web view only while a WebViewActivity is in front. It is taken as the first
		// child of the content frame.
		if( !( front() instanceof WebViewActivity ) )
			return null;
		return (WebView)( (ViewGroup)front().findViewById( android.R.id.content ) ).getChildAt( 0 );
	}


	private void click( String label )
	{
		// Only the newest dialog is searched, and only while it is showing. Buttons are tried in
		// the order positive, neutral, negative, and the first whose text equals the label is
		// clicked.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		for( int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE } )
		{
			Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton( which );
			if( button != null && label.equals( button.getText().toString() ) )
			{
				button.performClick();
				return;
			}
		}
		throw new IllegalArgumentException( "no button " + label + " shows" );
	}


	private void call( String[] parts ) throws Exception
	{
		// A first part with no dot gives -1 here, and substring then throws; run prints that as a
		// failed line.
		int dot = parts[0].indexOf( '.' );
		String target = parts[0].substring( 0, dot );
		Object object;
		Class<?> type;
		// PSGNUnity is called through its static methods, so object stays null, and the check
		// below lets only static methods match.
		if( target.equals( "PSGNUnity" ) )
		{
			object = null;
			type = PSGNUnity.class;
		}
		else
		{
			if( target.equals( "AndroidUtility" ) )
				object = AndroidUtility.instance();
			else if( target.equals( "WebViewActivity" ) )
				object = WebViewActivity.instance();
			else if( target.equals( "Android" ) )
				object = webView() == null ? null : shadowOf( webView() ).getJavascriptInterface( "Android" );
			else if( target.equals( "WebViewClient" ) )
				object = webView() == null ? null : shadowOf( webView() ).getWebViewClient();
			else
				throw new IllegalArgumentException( "unknown target " + target );
			if( object == null )
				throw new IllegalStateException( "no " + target + " runs" );
			// Methods are looked up on the object's runtime class, so public methods of its actual
			// subclass can be found.
			type = object.getClass();
		}

		String name = parts[0].substring( dot + 1 );
		// The first public method, inherited ones included, whose name matches and whose arguments
		// all convert is called. getMethods returns methods in no set order, so among overloads
		// with the same number of parameters the choice is not fixed.
		for( Method method : type.getMethods() )
		{
			Object[] args = method.getName().equals( name ) && ( object != null || Modifier.isStatic( method.getModifiers() ) )
				? convert( method.getParameterTypes(), parts ) : null;
			if( args != null )
			{
				// A public method that belongs to a class which is not public throws
				// IllegalAccessException when it is invoked by reflection unless access is allowed
				// first.
				method.setAccessible( true );
				Object result = method.invoke( object, args );
				// Any method that returns a value prints it, null included, as "= value".
				if( method.getReturnType() != void.class )
					System.out.println( "= " + result );
				return;
			}
		}
		// The count leaves out the "Target.method" part, so "X.m|a|b" reports 2 arguments.
		throw new NoSuchMethodException( "no " + name + " for these " + ( parts.length - 1 ) + " arguments" );
	}


	/** the arguments for these parameter types, or null when they don't convert */
	private Object[] convert( Class<?>[] types, String[] parts )
	{
		// Overloads with a different number of parameters are rejected before any text is
		// converted.
		if( types.length != parts.length - 1 )
			return null;
		Object[] args = new Object[types.length];
		for( int i = 0; i < types.length; i++ )
		{
			String text = parts[i + 1];
			// String parameters are checked first, so a String always receives the text as it is,
			// and "null" stays the four-letter text. For (String, boolean), the fields "Saved" and
			// "true" give ["Saved", TRUE], while "yes" for the boolean returns null and that
			// method is skipped.
			if( types[i] == String.class )
				args[i] = text;
			else if( types[i] == boolean.class && ( text.equals( "true" ) || text.equals( "false" ) ) )
				args[i] = Boolean.valueOf( text );
			else if( types[i] == int.class && text.matches( "-?\\d+" ) )
				args[i] = Integer.valueOf( text );
			else if( types[i] == Activity.class && text.equals( "activity" ) )
				args[i] = game;
			else if( types[i] == WebView.class && text.equals( "webview" ) && webView() != null )
				args[i] = webView();
			else if( !types[i].isPrimitive() && text.equals( "null" ) )
				args[i] = null;
			else
				return null;
		}
		return args;
	}


	/** does Android's part after a call, and prints what has changed for the player */
	private void showWhatThePlayerSees() throws ClassNotFoundException
	{
		// Running the main looper's queued work first makes posted dialogs, toasts and started
		// activities visible to the checks below.
		shadowOf( Looper.getMainLooper() ).idle();
		Intent started;
		// Intents with no component, such as one that names only an action, cannot be built here,
		// so their action and extras are printed instead.
		while( ( started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() ) != null )
		{
			if( started.getComponent() == null )
				System.out.println( "started: " + started + " " + started.getExtras() );
			else
				start( started );
		}
		// Finished activities are popped only from the top, and the game is never popped. A
		// finished activity that is lower down waits until the ones above it finish.
		while( activities.size() > 1 && front().isFinishing() )
			activities.remove( activities.size() - 1 );

		if( ShadowToast.getLatestToast() != lastToast )
		{
			lastToast = ShadowToast.getLatestToast();
			System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Only dialogs shown since the last round are printed. Each must be an AlertDialog for the
		// cast; ProgressDialog is one.
		for( ; dialogsSeen < shown.size(); dialogsSeen++ )
		{
			AlertDialog dialog = (AlertDialog)shown.get( dialogsSeen );
			CharSequence title = shadowOf( dialog ).getTitle();
			System.out.println( "dialog: " + ( TextUtils.isEmpty( title ) ? "" : title + ": " ) + shadowOf( dialog ).getMessage() );
			showing.add( dialog );
		}
		// The loop walks over a copy, because removing from the set while iterating over it would
		// throw ConcurrentModificationException.
		for( Dialog dialog : new ArrayList<Dialog>( showing ) )
		{
			if( !dialog.isShowing() )
			{
				showing.remove( dialog );
				System.out.println( "dialog closed" );
			}
		}
		WebView webView = webView();
		// The address, the title feature and the user agent are built into one text, so a change
		// to any of them prints the whole line again. An empty text means no web view is in front.
		String now = webView == null ? "" : "web view: " + shadowOf( webView ).getLastLoadedUrl()
			+ ( front().getWindow().hasFeature( Window.FEATURE_NO_TITLE ) ? ", no title" : ", title" )
			+ ", user agent: " + webView.getSettings().getUserAgentString();
		if( !now.equals( lastWebView ) )
			System.out.println( now.isEmpty() ? "web view closed" : now );
		lastWebView = now;
	}
}
