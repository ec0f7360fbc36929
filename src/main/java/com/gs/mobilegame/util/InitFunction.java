/*
 * Stores the host activity's application context in a static ServiceExtension field when called
 * from ActionScript, ignoring all arguments.
 */
package com.gs.mobilegame.util;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.gs.mobilegame.ServiceExtension;

public class InitFunction implements FREFunction {

	public FREObject call(FREContext context, FREObject[] args) {
		
		Context appContext = context.getActivity().getApplicationContext();
		
		ServiceExtension.appContext = appContext;
		
		// Null gives the caller no return value.
		return null;
	}

	

	

}
