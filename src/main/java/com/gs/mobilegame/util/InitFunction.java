/*
 * Stores the host activity's application context in a static ServiceExtension field when called
 * from ActionScript, ignoring all arguments.
 */
package com.gs.mobilegame.util;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.gs.mobilegame.ServiceExtension;

public class InitFunction implements FREFunction {

	public FREObject call(FREContext context, FREObject[] args) {
		
		ServiceExtension.appContext = context.getActivity().getApplicationContext();
		
		// Null gives the caller no return value.
		return null;
	}

	

	

}
