/*
 * Stand-in for the PSGN game-network SDK, whose jar and servers can't be had here. It keeps its state in
 * memory, answers for the game server with what it was given, and shows a plain dialog for PSGN's screens.
 * The licence server's stand-in always refuses, and billing answers unpaid unless a test sets purchaseSucceeds.
 */
package com.quabelia.psgn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PSGN
{
	private static final String TAG = "PSGN";

	/** only a test's own call sets this; Buy then succeeds instead of answering unpaid */
	public static boolean purchaseSucceeds = false;

	private static Activity activity;
	private static int runningActivities = 0;
	private static boolean ready = false;
	private static JSONObject properties = new JSONObject();
	private static JSONObject gamePlayerData = new JSONObject();
	private static PSGNBillingInterface billing;
	private static PSGNHandler userChangeHandler;
	private static PSGNHandler dialogOpenedHandler;
	private static PSGNHandler dialogClosedHandler;
	private static View icon;


	public static void init( Activity initActivity, PSGNHandler handler )
	{
		activity = initActivity;
		ready = true;
		// the local player is signed in
		tell( userChangeHandler );
		handler.onComplete( new HashMap<String, Object>() );
	}


	public static boolean isPSGNReady()
	{
		return ready;
	}


	public static void incrementActivity( Activity runningActivity )
	{
		activity = runningActivity;
		runningActivities++;
		Log.i( TAG, "running activities: " + runningActivities );
	}


	public static void decrementActivity( Activity stoppedActivity )
	{
		runningActivities--;
		Log.i( TAG, "running activities: " + runningActivities );
	}


	public static void setProperty( String name, String value, Activity propertyActivity )
	{
		try
		{
			properties.put( name, value );
		}
		catch( JSONException e )
		{
			Log.i( TAG, "could not set property " + name + ": " + e.getMessage() );
		}
	}


	public static JSONObject getProperties()
	{
		return properties;
	}


	public static void setGamePlayerData( JSONObject data )
	{
		gamePlayerData = data;
	}


	public static JSONObject getGamePlayerData()
	{
		return gamePlayerData;
	}


	public static void getRemoteGamePlayerData( PSGNHandler handler )
	{
		HashMap<String, Object> values = new HashMap<String, Object>();
		Iterator<String> keys = gamePlayerData.keys();
		while( keys.hasNext() )
		{
			String key = keys.next();
			values.put( key, gamePlayerData.opt( key ) );
		}
		handler.onComplete( values );
	}


	public static void getData( String dataId, HashMap<String, Object> values, PSGNHandler handler )
	{
		HashMap<String, Object> answer = new HashMap<String, Object>( values );
		answer.put( "dataId", dataId );
		handler.onComplete( answer );
	}


	public static void checkLicense( PSGNHandler handler )
	{
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put( "reason", "no licence server: not licensed" );
		handler.onFail( values );
	}


	public static boolean fbConnected()
	{
		return false;
	}


	public static void setBilling( PSGNBillingInterface billingInterface )
	{
		billing = billingInterface;
	}


	public static void setUserChangeHandler( PSGNHandler handler )
	{
		userChangeHandler = handler;
	}


	public static void setDialogOpenedHandler( PSGNHandler handler )
	{
		dialogOpenedHandler = handler;
	}


	public static void setDialogClosedHandler( PSGNHandler handler )
	{
		dialogClosedHandler = handler;
	}


	public static void doAction( String action, final HashMap<String, Object> values )
	{
		if( activity == null )
		{
			Log.i( TAG, "no activity to run action " + action );
			return;
		}

		if( action.equals( PSGNConst.PSGN_SHOW_ICON ) || action.equals( PSGNConst.PSGN_HIDE_ICON ) )
		{
			if( icon == null || icon.getContext() != activity )
			{
				icon = new View( activity );
				icon.setBackgroundColor( Color.rgb( 0, 120, 215 ) );
				activity.addContentView( icon, new ViewGroup.LayoutParams( 64, 64 ) );
			}
			boolean show = action.equals( PSGNConst.PSGN_SHOW_ICON );
			icon.setVisibility( show ? View.VISIBLE : View.GONE );
			Log.i( TAG, show ? "icon shown" : "icon hidden" );
			return;
		}

		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				if( billing == null )
					Log.i( TAG, "no billing set" );
				else if( which == DialogInterface.BUTTON_NEUTRAL )
					billing.onRestore( new HashMap<String, Object>() );
				else if( which == DialogInterface.BUTTON_NEGATIVE )
					billing.onCancel( values );
				else if( purchaseSucceeds )
					billing.onSuccess( values );
				else
					billing.onFail( values );
			}
		};
		AlertDialog dialog = new AlertDialog.Builder( activity )
			.setTitle( action )
			.setMessage( new JSONObject( values ).toString() )
			.setPositiveButton( "Buy", answer )
			.setNeutralButton( "Restore", answer )
			.setNegativeButton( "Cancel", answer )
			.create();
		dialog.setOnShowListener( new DialogInterface.OnShowListener()
		{
			public void onShow( DialogInterface shown )
			{
				tell( dialogOpenedHandler );
			}
		});
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			public void onDismiss( DialogInterface dismissed )
			{
				tell( dialogClosedHandler );
			}
		});
		dialog.show();
	}


	private static void tell( PSGNHandler handler )
	{
		if( handler != null )
			handler.onComplete( new HashMap<String, Object>() );
	}
}
