/*
 * Gives Unity-hosted Android code a lazily created singleton that looks up UnityPlayer by
 * reflection, so it still works when Unity's classes are absent. getActivity prefers
 * UnityPlayer.currentActivity and falls back to the public _activity field. Every toast, dialog
 * and web view method posts its work to that activity's UI thread. UnitySendMessage forwards to
 * Unity when the reflected method was found, and otherwise only logs. The web view methods start
 * WebViewActivity with the extras it reads in onCreate.
 */
package com.ka;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidUtility
{
	public boolean isAmazonAppStore = false;
	
	private static AndroidUtility _instance;
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static AndroidUtility instance()
	{
		if( _instance == null )
			_instance = new AndroidUtility();
		
		return _instance;
	}
	
	
	/**
	 * Read by getActivity only when currentActivity cannot be found or read, so code running
	 * without Unity has to set it before calling the UI methods.
	 */
	public Activity _activity;
	private ProgressDialog _dialog;
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	
	public AndroidUtility()
	{
		try
		{
			// The lookups stop at the first failure. If the class is missing, both the field and
			// the method stay null, so getActivity uses _activity and UnitySendMessage only logs.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "KA", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "KA", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "KA", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
	}
	
	
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is a static field, so the object passed to get is ignored.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "KA", "error getting currentActivity: " + e.getMessage() );
			}
		}

		// either the currentActivity field was not found or reading it failed
		return _activity;
	}
	
	
	public void UnitySendMessage( String go, String m, String p )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// UnitySendMessage is static, so it is invoked with a null receiver.
				_unitySendMessageMethod.invoke( null, go, m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "KA", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "KA", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "KA", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			Log.i( "KA", "UnitySendMessage: " + go + ", " + m + ", " + p );
		}
	}
	
	
	public void showToast( final String text, final boolean shortDuration )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				Toast.makeText( getActivity(), text, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
			}
		});
	}
	
	
	public void showProgressDialog( final String title, final String message )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Indeterminate dialog. The reference is kept so hideProgressDialog can dismiss
				// it, and because both run on the UI thread, a show followed by a hide runs in
				// that order.
				_dialog = ProgressDialog.show( getActivity(), title, message, true );
			}
		});
	}
	
	
	public void hideProgressDialog()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The null check makes a second hide, or a hide with no shown dialog, do nothing.
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		});
	}
	
	
	public void showWebView( final String url )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				getActivity().startActivity( proxyStarter );
			}
		});
	}
	
	
	public String getInternalDataPath()
	{
		return _instance.getActivity().getFilesDir().getAbsolutePath();
	}
	
	
	/** launches a web view. options are no back button, no title bar and the Nook JS interface */
	public void showCustomWebView( final String url, final boolean disableTitle, final boolean disableBackButton, final boolean isNook )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				proxyStarter.putExtra( "disableBackButton", disableBackButton );
				proxyStarter.putExtra( "disableTitle", disableTitle );
				proxyStarter.putExtra( "isNook", isNook );
				getActivity().startActivity( proxyStarter );
			}
		});
	}

}
