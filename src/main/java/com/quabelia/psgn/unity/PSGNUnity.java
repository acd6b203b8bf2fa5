package com.quabelia.psgn.unity;

import android.app.Activity;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNBillingInterface;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * PSGNUnity - just PSGN API static interface which works with package
 * "com.unity3d.player"  - so if you develop native Android application
 * you don't need to use it, only for Unity Android game
 * 
 *
 */
public class PSGNUnity extends UnityPlayerActivity
{
	private static final String TAG = "PSGNUnity"; 
	
	/* callbacks for billing */
	private static String billingCallbackObject = null;
	/**
	 * Set by PSGN_setBilling and read by the PSGNBillingUnity callbacks. They stay null until it
	 * runs.
	 */
	private static String billingOnSuccessMethod = null;
	private static String billingOnFailMethod = null;
	private static String billingOnCancelMethod = null;
	private static String billingOnRestoreMethod = null;
	
	/**
	 * convenience method to get data without parameters
	 * @param dataId - data id from PSGNConst.PSGN_DATA_*
	 * @param callbackObject - Unity object name send message to 
	 * @param callbackMethod - Unity object method name to send message on
	 */
	public static void PSGN_getData(	String dataId,
										String callbackObject,
										String callbackMethod	)
	{
		// A null JSON string means the request goes out with an empty values map.
		PSGN_getData( dataId, null, callbackObject, callbackMethod);
		
	}
	/**
	 * get data from PSGN 
	 * @param dataId - data id from PSGNConst.PSGN_DATA_*
	 * @param valuesJSONString - JSON format string which contains data to get data request call
	 * @param callbackObject - Unity object name send message to 
	 * @param callbackMethod - Unity object method name to send message on
	 */
	public static void PSGN_getData(	String dataId, 
										String valuesJSONString,
										String callbackObject, 
										String callbackMethod )
	{
		HashMap<String, Object> values = new HashMap<String,Object>();
		// Malformed JSON leaves values empty and the request is still sent. Values keep their JSON
		// types here, unlike PSGN_doAction, which turns them into strings.
		if ( valuesJSONString != null ) {
			try {
				JSONObject jsonObject = new JSONObject(valuesJSONString);
				Iterator<String> i = jsonObject.keys();
				 while(i.hasNext()) {
					 String key = i.next();
					 Object value = jsonObject.get(key);
					 values.put(key, value);
				 }
				
			} catch (JSONException e) {
			}
			
		}
		
		// onFail sends nothing, so Unity gets no callback when the request fails. The same holds
		// for the other handlers with empty onFail.
		PSGN.getData(dataId, values, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> values) {
			}
			
			@Override
			public void onComplete(HashMap<String, Object> values) {
				// The result map is sent as a JSON object string.
				UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, new JSONObject(values).toString());
				
			}
		});
		
		
	}
	
	

	/**
	 * get Remote Game Player data
	 * @param callbackObject
	 * @param callbackMethod
	 */
	public static void PSGN_getRemoteGamePlayerData(String callbackObject,
			String callbackMethod) {

		PSGN.getRemoteGamePlayerData(new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> values) {
			}
			
			@Override
			public void onComplete(HashMap<String, Object> values) {
				UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, new JSONObject(values).toString());
				
			}
		});
		
	}
	
	/**
	 * check license 
	 * @param callbackObject
	 * @param completeCallbackMethod
	 * @param failCallbackMethod
	 */
	public static void PSGN_checkLicense(String callbackObject,
							String completeCallbackMethod,
							String failCallbackMethod)
	{
		// This is the only call here that reports failure to Unity, through failCallbackMethod.
		PSGN.checkLicense(new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> values) {
				UnityPlayer.UnitySendMessage(callbackObject, failCallbackMethod, new JSONObject(values).toString());
				
			}
			
			@Override
			public void onComplete(HashMap<String, Object> values) {
				UnityPlayer.UnitySendMessage(callbackObject, completeCallbackMethod, new JSONObject(values).toString());
				
			}
		});
		
	}
	
	/**
	 * get saved Game Player data
	 * @return - game player data
	 */
	public static String PSGN_getGamePlayerData()
	{
		return PSGN.getGamePlayerData().toString();
	}

	
	/**
	 * sets/saves game player data
	 * @param gamePlayerJSONString
	 */
	public static void PSGN_setGamePlayerData(String gamePlayerJSONString)
	{
		
		try {
			// Malformed JSON is dropped without saving and without reporting back.
			JSONObject jObject = new JSONObject(gamePlayerJSONString);
			PSGN.setGamePlayerData(jObject);
		} catch (JSONException e) {
		}
		
		
	}
	
	/**
	 * get PSGN property value
	 * @param propertyName
	 * @return property value, or an empty string if it cannot be read
	 */
	public static String PSGN_getProperty(String propertyName)
	{
		// An unknown property name yields "", not null.
		String result = "";
		try {
			JSONObject properties = PSGN.getProperties();
			result = properties.getString(propertyName);
			
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * start PSGN in Unity Android activity
	 * @param activity - Android activity pointer
	 */
	public static void PSGN_started(Activity activity)
	{
		// started/paused and startResume/pauseStop call the same increment and decrement. Each
		// increment needs exactly one matching decrement.
		PSGN.incrementActivity(activity);
	}
	
	/**
	 * native activity life-cycle callback
	 * @param activity - Android activity pointer
	 */
	public static void PSGN_paused(Activity activity)
	{
		PSGN.decrementActivity(activity);
	}
	
	/**
	 * set PSGN property by name
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void PSGN_setProperty(	Activity activity,
											String propertyName,
				                            String propertyValue) 
	{
		PSGN.setProperty(propertyName, propertyValue, activity);
	}
	
	public static boolean PSGN_isPSGNReady()
	{
		return PSGN.isPSGNReady();
	}
	
	public static boolean PSGN_isFBConnected()
	{
		return PSGN.fbConnected();
	}
	

	
	
	public static void PSGN_setBilling(	String callbackObject,
										String onSuccessMethod,
										String onFailMethod,
										String onCancelMethod,
										String onRestoreMethod )
	{
		// The billing object is registered before the callback names are stored. All four names
		// are replaced together on each call.
		PSGN.setBilling( PSGNBillingUnity.getInstance() );
		
		billingCallbackObject = callbackObject;
		billingOnSuccessMethod = onSuccessMethod;
		billingOnFailMethod = onFailMethod;
		billingOnCancelMethod = onCancelMethod;
		billingOnRestoreMethod = onRestoreMethod;

	}
	


	public static void PSGN_setUserChangeHandler(	String callbackObject,
													String callbackMethod )
	{
		
		PSGN.setUserChangeHandler(new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> values) {
			}
			
			@Override
			public void onComplete(HashMap<String, Object> values) {
				// The handler's values are ignored, and Unity always receives the literal "OK".
				UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, "OK");
				
			}
		});
	}

	/**
	 * 
	 * Handles the PSGN dialog opened event
	 *
	 */
	
	
	public static void PSGN_setDialogOpenedHandler(	String callbackObject,
															String callbackMethod )
		{
			
			PSGN.setDialogOpenedHandler(new PSGNHandler() {
				
				@Override
				public void onFail(HashMap<String, Object> values) {
				}
				
				@Override
				public void onComplete(HashMap<String, Object> values) {
					UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, "OK");
					
				}
			});
		}
	
	/**
	 *
	 *Handles the PSGN dialog closed event
	 *
	 */
	
	public static void PSGN_setDialogClosedHandler(	String callbackObject,
			String callbackMethod )
	{
	
	PSGN.setDialogClosedHandler(new PSGNHandler() {
		
		@Override
		public void onFail(HashMap<String, Object> values) {
		}
		
		@Override
		public void onComplete(HashMap<String, Object> values) {
			UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, "OK");
			
		}
	});
	}
	
	/**
	 *
	 *Initializes PSGN on the UI thread and sends "OK" to the Unity callback once
	 *initialization completes.
	 * */
	public static void PSGN_init(final Activity activity, String callbackObject, String callbackMethod )
	{
	// PSGN.init runs on the UI thread. "OK" is sent later from its completion callback, and
	// failure sends nothing.
	activity.runOnUiThread( 
		new Runnable() 
		{	
			public void run() {
				PSGN.init(activity, new PSGNHandler() {
					
					@Override
					public void onFail(HashMap<String, Object> values) {
					}
					
					@Override
					public void onComplete(HashMap<String, Object> values) {
						UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, "OK");
						
					}
				});
			}	
		});
	}
	
	/**
	 *
	 *Convenience function to display the PSGN icon
	 */
	public static void PSGN_showIcon(Activity activity)  
	{
		PSGN_doAction( activity, PSGNConst.PSGN_SHOW_ICON );
	}
	
	/**
	 *
	 *Convenience function to hide the PSGN icon
	 */
	public static void PSGN_hideIcon(Activity activity) 
	{
		PSGN_doAction( activity, PSGNConst.PSGN_HIDE_ICON );
	}
	
	/**
	 *
	 *Convenience function to call doAction without passing in parameters
	 */
	public static void PSGN_doAction(Activity activity, String action)
	{
		// "" is not valid JSON, so parsing fails and the action runs with an empty map.
		PSGN_doAction(activity, action, ""); 
	}
	
	/**
	 *
	 *Converts the parameters from jsonString to tuples, and passes them in to doAction
	 */
	public static void PSGN_doAction(Activity activity, String action, String jsonString)
	{
		HashMap<String, Object> values = new HashMap<String,Object>();
		if ( jsonString != null ) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator<String> i = jsonObject.keys();
				 while(i.hasNext()) {
					 String key = i.next();
					 // getString turns non-string values into strings, so 5 arrives as "5" and
					 // nested objects arrive as JSON text.
					 String value = jsonObject.getString(key);
					 values.put(key, value);
				 }
				
			} catch (JSONException e) {
			}
			
		}
		
		// The map is built on the calling thread, and the action itself runs on the UI thread.
		activity.runOnUiThread( 
				new Runnable() 
				{	
					public void run() {
						PSGN.doAction( action, values ); 
					}	
				});
	}
	
	/**
	 * 
	 * The startResume method for PSGN.
	 * 
	 */
	public static void PSGN_startResume( Activity activity )
	{
		PSGN.incrementActivity( activity );
	}
	
	 public static void PSGN_pauseStop( Activity activity )
	{
		PSGN.decrementActivity( activity );
	}
	
	public static void LogStackTrace(){
		
		// The stack is logged only when the property "GXDEBUG" is exactly "1".
		String valueToCheck = PSGN_getProperty("GXDEBUG");
		if (valueToCheck.equals("1")){
			String output = "Debug Stack Trace:";
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			for(int i=0; i<elements.length; i++){
			   output = output + "\n\t" + elements[i].toString();
			}
			Log.d(TAG, output);			
		}
		
	}
	
	
	/**
	 * Shared by all four billing callbacks. Each one turns values into a JSON object and sends it
	 * to the method named in PSGN_setBilling.
	 */
	private static class PSGNBillingUnity implements PSGNBillingInterface
	{
		/* single instance */
		private static PSGNBillingUnity INSTANCE = null;
		
		/**
		 * single instance getter
		 * @return single instance
		 */
		public static PSGNBillingUnity getInstance()
		{
			// double-checked locking
			if( INSTANCE == null ) {
				synchronized( PSGNBillingUnity.class ) {
					if( INSTANCE == null )
						INSTANCE = new PSGNBillingUnity();
				}
			}
			
			return INSTANCE;
		}
		


		@Override
		public void onSuccess(HashMap<String, Object> values) {
			LogStackTrace();
			// Null values are sent as an empty string rather than "{}".
			String jsonString = "";
			JSONObject jsonData = new JSONObject();
			
			if( values != null )
			{
			   Iterator<String> iterator = values.keySet().iterator();
			   while( iterator.hasNext() )
			   {
			      String key = iterator.next();
			      Object value = values.get( key );			      
				  try {
					   // putOpt skips null keys and null values, so those entries are left out of
					   // the JSON.
					   jsonData.putOpt(key, value);
				    } catch (JSONException e) 
					{
					}
			   }
			   jsonString = jsonData.toString();
			}
			
			UnityPlayer.UnitySendMessage(billingCallbackObject, billingOnSuccessMethod, jsonString);
			
			
		}



		@Override
		public void onFail(HashMap<String, Object> values) {

			LogStackTrace();
			String jsonString = "";
			JSONObject jsonData = new JSONObject();
			
			if( values != null )
			{
			   Iterator<String> iterator = values.keySet().iterator();
			   while( iterator.hasNext() )
			   {
			      String key = iterator.next();
			      Object value = values.get( key );			      
				  try {
					   jsonData.putOpt(key, value);
				    } catch (JSONException e) 
					{
					}
			   }
			   jsonString = jsonData.toString();
			}
			
			UnityPlayer.UnitySendMessage(billingCallbackObject, billingOnFailMethod, jsonString);
		}



		@Override
		public void onCancel(HashMap<String, Object> values) {
			LogStackTrace();
			String jsonString = "";
			JSONObject jsonData = new JSONObject();
			
			if( values != null )
			{
			   Iterator<String> iterator = values.keySet().iterator();
			   while( iterator.hasNext() )
			   {
			      String key = iterator.next();
			      Object value = values.get( key );			      
				  try {
					   jsonData.putOpt(key, value);
				    } catch (JSONException e) 
					{
					}
			   }
			   jsonString = jsonData.toString();
			}
			
			UnityPlayer.UnitySendMessage(billingCallbackObject, billingOnCancelMethod, jsonString);
			
		}



		@Override
		public void onRestore(HashMap<String, Object> values) {
			LogStackTrace();

			String jsonString = "";
			JSONObject jsonData = new JSONObject();
			
			if( values != null )
			{
			   Iterator<String> iterator = values.keySet().iterator();
			   while( iterator.hasNext() )
			   {
			      String key = iterator.next();
			      Object value = values.get( key );			      
				  try {
					   jsonData.putOpt(key, value);
				    } catch (JSONException e) 
					{
					}
			   }
			   jsonString = jsonData.toString();
			}
			
			UnityPlayer.UnitySendMessage(billingCallbackObject, billingOnRestoreMethod, jsonString);
		}
	}
	
}
