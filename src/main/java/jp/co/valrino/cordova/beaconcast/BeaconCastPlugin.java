/*
 * Bridges the beaconcastcore receiver to JavaScript through Cordova. execute dispatches action
 * names to handlers, and startBeaconCastReceiver creates and starts a BCReceiver with this plugin
 * as its listener and saves the callback context. The receiver then calls filterFragment to keep
 * or drop fragments by category, and it calls onReceiveContent with assembled data. BcContent
 * parses that data into JSON, which is sent back on the saved context with the callback kept open.
 * Stopping or destroying the plugin tears the receiver down, and a null _receiver marks the
 * stopped state that the start, stop and isActive handlers check.
 */
package jp.co.valrino.cordova.beaconcast;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.calvito.beaconcastcore.BCContentListener;
import org.calvito.beaconcastcore.BCReceiver;

/**
 * BeaconCast Plugin
 * 
 * Cordova(PhoneGap) Plugin for Android operating BeaconCast Receiver
 * Dependes on BeaconCastCore(org.calvito.beaconcastcore)
 * 
 */
public class BeaconCastPlugin extends CordovaPlugin implements BCContentListener {

	private static final String _LTag = "BeaconCastPlugin";

	// Actions name invoked by PhoneGap
	private static final String _actionName_startBeaconCast = "startBeaconCastReceiver";
	private static final String _actionName_stopBeaconCast = "stopBeaconCastReceiver";
	private static final String _actionName_enterBackground = "enterBackground";
	private static final String _actionName_enterForeground = "enterForeground";
	private static final String _actionName_isActive = "isActive";

	private static final String _EVENT_RECEIVE = "receive";
	
	/**
	 * Non-null only between a successful start and a stop or destroy; start will not create a
	 * second receiver while this is set.
	 */
	private BCReceiver _receiver = null;
	
	// BeaconCast Options Variables
	private CallbackContext _bcContext;
	private String _channel;
	private Integer _category;
	private Integer _expiration;
	private Integer _bctype;
	
	/**
	 * Starts true and is changed only by the enterBackground and enterForeground actions.
	 */
	private boolean _foreground;
	
	public BeaconCastPlugin() {
		_receiver = null;
		setForeground(true);
	}

	@Override
	public void onDestroy() {

		if (_receiver != null) {
			_receiver.destruction();
			_receiver = null;
		}
	}

	public boolean isForeground() {
		return _foreground; 
	}
	
	public void setForeground(boolean foreground) {
		_foreground = foreground;
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(_LTag, "Plugin:action(" + action +")");
		
		if (_actionName_isActive.equals(action)) {
			Log.d(_LTag, "Dispatch "+action+" handler");
			plugin_isActive(args, callbackContext);
			Log.d(_LTag, "action isActive called");
		}
		else if (_actionName_startBeaconCast.equals(action)) {
			Log.d(_LTag, "Dispatch "+action+" handler");
			plugin_startBeaconCast(args, callbackContext);
		}
		else if(_actionName_stopBeaconCast.equals(action)) {
			Log.d(_LTag, "Dispatch "+action+" handler");
			plugin_stopBeaconCast(args, callbackContext);
		} else if (_actionName_enterBackground.equals(action)) {
			Log.d(_LTag, "Dispatch " + action + " handler");
			plugin_enterBackground(args, callbackContext);
		} else if (_actionName_enterForeground.equals(action)) {
			Log.d(_LTag, "Dispatch " + action + " handler");
			plugin_enterForeground(args, callbackContext);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onReceiveContent(byte[] data, int category, int cid, String[] froms) {
		
		try {
			BcContent content = new BcContent(cid, category, data);
			JSONObject results = new JSONObject();
			results.put("type", _EVENT_RECEIVE);
			results = content.formatResults(results);
			
			PluginResult result;
			result = new PluginResult(PluginResult.Status.OK, results);
			result.setKeepCallback(true);
			_bcContext.sendPluginResult(result);
		} catch (JSONException e) {
			Log.d(_LTag, "Should never happen");
			e.printStackTrace();
		} catch (BcContentException e) {
			Log.e(_LTag, e.getMessage());
		}
	}

	@Override
	public boolean filterFragment(int category, int rssi, String from) {
		// A configured category outside 0..15 accepts every fragment; otherwise only the matching
		// category passes, e.g. _category 3 keeps category 3 and drops 4.
		if (_category < 0 || _category > 15) {
			return true;
		} else if (_category == category) {
			return true;
		}
		return false;
	}

	private void plugin_isActive(JSONArray args, CallbackContext callbackContext) {
		PluginResult result;
                if ( _receiver == null) {
			Log.d(_LTag, "BeaconCast isn't Active.");
			result = new PluginResult(PluginResult.Status.OK, false);
		} else {
			Log.d(_LTag, "BeaconCast is Active.");
			result = new PluginResult(PluginResult.Status.OK, true);
		}
    result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}
  
  /**
   * Args are read by position: channel, category, expiration, receiver type. A missing or mistyped
   * argument sends ERROR and leaves _receiver null, though _bcContext and earlier fields are
   * already set. If a receiver is already running, OK is sent without changing the settings or the
   * saved callback, so events keep going to the first caller.
   */
  private void plugin_startBeaconCast(JSONArray args, CallbackContext callbackContext) {
	  if ( _receiver == null ) {
		  Log.d(_LTag, "Start BeaconCast");
		  _bcContext = callbackContext;
		  try {
			  _channel = args.getString(0);
			  _category = args.getInt(1);
			  _expiration = args.getInt(2);
			  _bctype = args.getInt(3);
			  _receiver = new BCReceiver(this.cordova.getActivity().getApplicationContext(), _bctype,
					  this, _channel, _expiration);
			  _receiver.start();
		  } catch (JSONException e) {
		  PluginResult result = new PluginResult(PluginResult.Status.ERROR);
		  result.setKeepCallback(true);
		  callbackContext.sendPluginResult(result);
		  return;
		  }
	  } else {
		  Log.d(_LTag, "Beaconcast is already runnning");
	  }
	  PluginResult result = new PluginResult(PluginResult.Status.OK);
	  result.setKeepCallback(true);
	  callbackContext.sendPluginResult(result);
  } // plugin_startBeaconCast
  
  /**
   * Destroys and clears the receiver if there is one; no plugin result is sent for this action.
   */
  private void plugin_stopBeaconCast(JSONArray args, CallbackContext callbackContext) {
	    if (_receiver == null) {
	      Log.d(_LTag, "BeaconCast isn't running.");
	    } else {
	      Log.d(_LTag, "Stop BeaconCast");
	      _receiver.destruction();
	      _receiver = null;
	    }
  } // plugin_stopBeaconCast
	
  /**
   * Only records the state and replies OK with false; the receiver keeps running.
   */
  private void plugin_enterBackground(JSONArray args, CallbackContext callbackContext) {
	  PluginResult result;
	  result = new PluginResult(PluginResult.Status.OK, false);
	  Log.d(_LTag, "Notified BC is going to Background");
	  setForeground(false);
	  callbackContext.sendPluginResult(result);
  }
  
  private void plugin_enterForeground(JSONArray args, CallbackContext callbackContext) {
	  PluginResult result;
	  result = new PluginResult(PluginResult.Status.OK, false);
	  Log.d(_LTag, "Notified BC is going to Foreground");
	  setForeground(true);
	  callbackContext.sendPluginResult(result);
  }
}
