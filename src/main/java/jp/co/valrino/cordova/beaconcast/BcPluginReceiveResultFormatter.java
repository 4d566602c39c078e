/*
 * Lets the header and body parsers add their fields to one JSON result.
 */
package jp.co.valrino.cordova.beaconcast;

import org.json.JSONException;
import org.json.JSONObject;

public interface BcPluginReceiveResultFormatter {
  public JSONObject formatResults(JSONObject json) throws JSONException;
}
