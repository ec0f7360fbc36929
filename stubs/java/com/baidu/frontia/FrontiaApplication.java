/*
 * Stand-in for the Application class of Baidu's cloud services SDK, which no registry serves.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
