/*
 * Checks a remote URL for a newer app version and, if one exists, downloads the APK to external
 * storage and opens the system installer. onStartCommand reads the "url" extra, and getVersionInfo
 * fetches it on a worker thread. The result is handed to the handler, which runs
 * startVersionCompare to parse the JSON and compare version codes. showUpdateTip then downloads at
 * once or asks first, and updateNow streams the file and finishes in updateDown or updateFail.
 * Progress and outcomes go to ActionScript as status events through
 * ServiceExtension.extensionContext, and the shared fields carry data between the threads.
 */
package com.gs.mobilegame;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.gs.mobilegame.util.NetWorkTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateService extends Service {
	
	public static String LOG_TAG = "GS_CheckUpdate";
	/**
	 * Message code the fetch thread posts so that the JSON parsing and comparison run on the
	 * handler's thread rather than the worker thread.
	 */
	protected static final int GetVersionInfoComplete = 1;
	
	
	public static String checkUrl = null;
	/**
	 * Raw response text, written by the fetch thread before it posts GetVersionInfoComplete and
	 * read only after that message arrives.
	 */
	private String versionInfo = null;
	public static String downloadUrl = null;//download url
	public String apkName = null;//apk name

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, which for
	 * a Service is the main thread; the dialog in showUpdateTip is shown from there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i(LOG_TAG,""+msg.what);
			if(msg != null){
				switch(msg.what){
				case GetVersionInfoComplete:
					startVersionCompare();
					break;
				}
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * START_NOT_STICKY asks the system not to recreate the service after it is killed; a null
	 * intent is still logged and otherwise ignored, with no failure event.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if ( ServiceExtension.extensionContext == null){
			Log.i(LOG_TAG,"extensionContext is null");
		}
		if(intent == null)
		{
			Log.i(LOG_TAG,"intent is null");
		}
		else
		{
			checkUrl = intent.getStringExtra("url");
			if(checkUrl != null)
			{
				getVersionInfo();
				Log.i(LOG_TAG,checkUrl);
			}
			else
			{
				Log.i(LOG_TAG,"checkUrl is null");
				updateFail();
			}
		}

		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * getString throws JSONException when any of the five keys is missing, which ends in
	 * updateFail. configVersion is reported before any version check, so it is sent even when no
	 * update follows.
	 */
	protected void startVersionCompare() {
		Log.i(LOG_TAG,"startVersionCompare\t"+(versionInfo==null?"null":versionInfo));
		String verName =null,apkSize = null,configVersion = null;
		
		if (versionInfo!= null) {
			try {
				JSONObject jsonObj = new JSONObject(versionInfo);
				if (jsonObj != null) {
					verName = jsonObj.getString("verName");
					apkName = jsonObj.getString("apkName");
					downloadUrl = jsonObj.getString("downloadUrl");
					apkSize = jsonObj.getString("apkSize");
					configVersion = jsonObj.getString("configVersion");
					if (configVersion != null){
						ServiceExtension.extensionContext.dispatchStatusEventAsync("getConfigVersion", configVersion);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				updateFail();
				return;
			}
			
			// The apk name must resolve inside external storage; a name such as "../x.apk"
			// canonicalizes outside the base directory and is rejected as a failure.
			if(verName != null && apkName != null && downloadUrl != null && isInsideExternalStorage(apkName))
			{
				try {
					// A malformed verName gives -1, which is below any non-negative installed
					// versionCode, so it falls to the noUpdate branch.
					int newv = getVersionCode(verName);
					int oldv = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionCode;
					if (oldv < newv) {
						showUpdateTip(verName,getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName,apkSize);
					} else {
						ServiceExtension.extensionContext.dispatchStatusEventAsync("noUpdate", "noUpdate");
						stopSelf();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			else
			{
				updateFail();
			}
		}
		else
		{
			updateFail();
		}
		
	}

	// the downloaded apk must stay inside the external storage directory
	private boolean isInsideExternalStorage(String name) {
		try {
			File base = Environment.getExternalStorageDirectory().getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			// The trailing separator stops a sibling directory from matching by prefix; for
			// example, base "/sdcard" must not accept "/sdcard2/a.apk".
			String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
			return file.getPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// get software version code from a version name like "x.y.z"
	private int getVersionCode(String verName) {
		int versionCode = -1;
		
		if (verName != null) {
			if (verName.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") && verName.split("\\.").length == 3) {
				String[] tempStrs = verName.split("\\.");
				versionCode = Integer.parseInt(tempStrs[0])*1000000 + Integer.parseInt(tempStrs[1])*1000 + Integer.parseInt(tempStrs[2]);
			}
		}
		return versionCode;
	}
	
	/**
	 * A thrown exception reports failure from the worker thread. A null result still posts the
	 * message, and startVersionCompare turns it into updateFail.
	 */
	private void getVersionInfo(){	
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					Log.i(LOG_TAG,"start getVersionInfo");
					versionInfo = NetWorkTool.getContent(checkUrl);
					Message msg = Message.obtain();
					msg.what = GetVersionInfoComplete;
					handler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
					updateFail();
				}
			}
		}).start();
	}
	
	private void showUpdateTip(String verName,String oldVerName,String apkSize){
		ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network or with Wi-Fi, the download starts without asking; any other
		// connection type asks first.
		if(conManager.getActiveNetworkInfo() == null ||conManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
		updateNow();
		
		else{
			// The dialog shows the current and latest version, plus the size when given, and asks
			// whether to update now on a non-Wi-Fi connection. "Yes" downloads; "No" ends the
			// whole process.
			Dialog dialog = new AlertDialog.Builder(this)
		           .setTitle("软件更新")
		           .setMessage("当前版本:"+oldVerName+"\n"+"最新版本:"+verName + (apkSize == null ? "" : (" ("+apkSize+")"))+"\n"+"当前为非wifi环境，是否立即更新？")
		           .setPositiveButton("是", new DialogInterface.OnClickListener() {
		 
		              public void onClick(DialogInterface dialog, int whichButton) {
		            	  updateNow();
		              }
		           })
		           .setNegativeButton("否", new DialogInterface.OnClickListener() {
		 
		              public void onClick(DialogInterface dialog, int whichButton) {	  
		                  Log.i(LOG_TAG,"system exit");
		                  System.exit(0);
		              }
		           })
		          .create();
			// A system-alert window type lets a Service show a dialog without an Activity token;
			// the platform requires the SYSTEM_ALERT_WINDOW permission for it.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();  
		}
	}
	
	/**
	 * Runs on its own thread because the blocking HTTP request and the file writes must stay off
	 * the main thread. The file is written to external storage under apkName, replacing any file
	 * with that name.
	 */
	protected void updateNow() {
		new Thread(){
			public void run()
			{
				ServiceExtension.extensionContext.dispatchStatusEventAsync("startUpdate", "");
				Log.i(LOG_TAG,"Start download from "+downloadUrl+"\t"+apkName);
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(downloadUrl);
				HttpResponse response = null;
				try {
					response = client.execute(get);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set only when the whole body was copied without an IOException; every other path
				// ends in updateFail.
				boolean complete = false;
				if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					Log.i(LOG_TAG,"handle response");
					HttpEntity entity = response.getEntity();
					// getContentLength is negative when the server sends no length, which disables
					// the progress events below.
					long length = entity.getContentLength();
					InputStream is = null;
					try {
						is = entity.getContent();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					FileOutputStream outputStream=null;
					if (is != null) {
						File file = new File(Environment.getExternalStorageDirectory(),apkName);
						try {
							outputStream = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						if (outputStream != null) {
							try {
								while( (ch = is.read(buf)) != -1)
								{
									outputStream.write(buf, 0, ch);
									count += ch;
									// progress is only known when the server sends a content length
									if (length > 0) {
										// Multiplying in long avoids int overflow on large files;
										// for example, count 512000 of length 1024000 gives
										// 51200000/1024000 = 50 percent. An event is sent after
										// each buffer read.
										ServiceExtension.extensionContext.dispatchStatusEventAsync("progressNum",""+(int)(count*100L/length));
									}
								}
								complete = true;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}
					if(outputStream != null)
					{
						try {
							outputStream.flush();
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					Log.i(LOG_TAG,"download end");					
				}
				// The connection manager is shut down whether the download worked or not, so it
				// runs before the final branch.
				client.getConnectionManager().shutdown();
				if (complete)
					updateDown();
				else
					updateFail();
			}
		}.start();
	}
	

	/**
	 * Opens the downloaded file with the package-archive MIME type so the installer handles it.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context.
	 */
	protected void updateDown() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),apkName)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * The event is sent only when an extension context exists, but the service is stopped in
	 * either case.
	 */
	private void updateFail(){
		if ( ServiceExtension.extensionContext != null)
			ServiceExtension.extensionContext.dispatchStatusEventAsync("updateFail", "update fail");
		stopSelf();
	}
}
