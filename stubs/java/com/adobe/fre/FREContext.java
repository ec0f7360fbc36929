/*
 * Stand-in for the AIR runtime's Java API: the context that ActionScript talks to. The host
 * hands it the app's Activity; status events go to the Android log under the tag FREContext.
 */
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public abstract class FREContext {
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	// called by the host, as the AIR runtime does when it creates the context
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		Log.i("FREContext", code + "\t" + level);
	}
}
