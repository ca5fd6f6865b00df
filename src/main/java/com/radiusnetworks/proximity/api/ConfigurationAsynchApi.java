/*
 * Runs a ConfigurationApi request off the main thread, then passes the same api object to the
 * callback so it can read the results.
 */
package com.radiusnetworks.proximity.api;

import android.os.AsyncTask;

import org.altbeacon.beacon.BeaconData;

/**
 * Runs a ConfigurationApi request in the background and reports its completion
 * to the given callback.
 */
public class ConfigurationAsynchApi extends AsyncTask<Void, Void, Void> {
	
	ConfigurationApi api;
	ConfigurationAsynchApiCallback callback;
		
    private Exception exception = null;
    private String message = null;
    private String details = null;
    
    public ConfigurationAsynchApi(ConfigurationApi api, ConfigurationAsynchApiCallback callback) {
		this.api = api;
		this.callback = callback;
	}
	
    @Override
	protected Void doInBackground(Void... voids) {
                api.request();
                // Still on the background thread; if request() throws, this callback is skipped.
                callback.requestComplete(api);
                return null;
	}
	
	protected void onPostExecute(BeaconData response) {
	}
	
}
