/*
 * Application class that only runs FrontiaApplication's startup when it is created.
 */
package com.gs.mobilegame;

import com.baidu.frontia.FrontiaApplication;

public class InitApplication extends FrontiaApplication {
	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}
}
