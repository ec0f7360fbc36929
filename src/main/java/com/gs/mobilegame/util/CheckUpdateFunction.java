/*
 * Starts CheckUpdateService through the context stored by InitFunction, with the version file's
 * URL, the one argument from ActionScript, in the "url" extra.
 */
package com.gs.mobilegame.util;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.gs.mobilegame.CheckUpdateService;
import com.gs.mobilegame.ServiceExtension;

public class CheckUpdateFunction implements FREFunction {

	public FREObject call(FREContext context, FREObject[] args) {
		
		Intent intent = new Intent(ServiceExtension.appContext, CheckUpdateService.class);
		intent.putExtra("url", args[0].getAsString());
		
		ServiceExtension.appContext.startService(intent);
		
		// Null gives the caller no return value.
		return null;
	}

}
