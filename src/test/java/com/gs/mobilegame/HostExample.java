package com.gs.mobilegame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the AIR runtime's part for the extension, which can't be had here:
 * mvn -q test -Dtest=HostExample -Durl=http://127.0.0.1:8000/version.json
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	// creates the extension's context for the app's activity and calls "init", as the runtime and ActionScript do
	static FREContext init(ServiceExtension extension) {
		extension.initialize();
		FREContext context = extension.createContext(null);
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		context.getFunctions().get("init").call(context, new FREObject[0]);
		return context;
	}

	// calls "checkUpdate" and returns the service intent that it started
	static Intent checkUpdate(FREContext context, String url) {
		context.getFunctions().get("checkUpdate").call(context, new FREObject[] { FREObject.newObject(url) });
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	// calls "checkUpdate" and runs the service that it started, as Android does
	static CheckUpdateService start(FREContext context, String url) {
		return Robolectric.buildService(CheckUpdateService.class, checkUpdate(context, url)).create().startCommand(0, 1).get();
	}

	// runs the main looper until done, 30 s at most
	static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		ServiceExtension extension = new ServiceExtension();
		FREContext context = init(extension);
		CheckUpdateService service = start(context, System.getProperty("url"));
		runUntil(() -> shadowOf(service).isStoppedBySelf() || ShadowDialog.getLatestDialog() != null
				|| shadowOf(service.getApplication()).peekNextStartedActivity() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}
		context.dispose();
		extension.dispose();
	}
}
