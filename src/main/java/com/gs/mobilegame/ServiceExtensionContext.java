/*
 * Maps the two names ActionScript calls, "init" and "checkUpdate", to their function objects;
 * getFunctions builds a fresh map on each call, and dispose releases nothing.
 */
package com.gs.mobilegame;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.gs.mobilegame.util.CheckUpdateFunction;
import com.gs.mobilegame.util.InitFunction;

public class ServiceExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("init", new InitFunction());
		functions.put("checkUpdate", new CheckUpdateFunction());
		return functions;
	}

	@Override
	public void dispose() {
	}

}
