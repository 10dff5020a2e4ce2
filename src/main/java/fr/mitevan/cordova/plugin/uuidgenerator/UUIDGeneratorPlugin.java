/*
 * Serves the Cordova "generate" action by sending a random version 4 UUID string to the caller's
 * success callback.
 */
package fr.mitevan.cordova.plugin.uuidgenerator;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UUIDGeneratorPlugin extends CordovaPlugin {

	private static final String TAG = "UUIDGeneratorPlugin";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("generate")) { 
			generate(callbackContext);
			return true;
		}
		// Returning false tells Cordova the action is not handled; no callback is invoked here.
		return false;
	}

	private void generate(CallbackContext callbackContext) {
		callbackContext.success(UUID.randomUUID().toString());
	}

}
