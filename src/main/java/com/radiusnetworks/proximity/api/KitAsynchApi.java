package com.radiusnetworks.proximity.api;

import android.os.AsyncTask;

import org.altbeacon.beacon.BeaconData;

/**
 * Runs a KitApi request in the background and reports its completion
 * to the given callback.
 */
public class KitAsynchApi extends AsyncTask<Void, Void, Void> {
	
	KitApi api;
	KitAsynchApiCallback callback;
		
    private Exception exception = null;
    private String message = null;
    private String details = null;
    
    public KitAsynchApi(KitApi api, KitAsynchApiCallback callback) {
		this.api = api;
		this.callback = callback;
	}
	
    @Override
	protected Void doInBackground(Void... voids) {
                // Runs on the AsyncTask worker thread, so the callback fires there, not on the
                // main thread, after request() returns.
                api.request();
                callback.requestComplete(api);
                return null;
	}
	
	protected void onPostExecute(BeaconData response) {
	}
	
}
