/*
 * Native extension entry point for AIR. createContext builds a ServiceExtensionContext and stores
 * it in a static field, which CheckUpdateService uses to send status events.
 */
package com.gs.mobilegame;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ServiceExtension implements FREExtension {
	static public FREContext extensionContext;
	public static Context appContext;

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
	}


	@Override
	public FREContext createContext(String contextType) {
		extensionContext = new ServiceExtensionContext();
		return extensionContext;
	}

}
