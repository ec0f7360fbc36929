/*
 * Checks that the app starts with InitApplication and that init stores the activity's application
 * context in ServiceExtension.appContext.
 */
package com.gs.mobilegame;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceExtensionTest {

	@Test
	public void appStartsWithInitApplication() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof InitApplication);
	}

	@Test
	public void initStoresApplicationContext() {
		// Cleared first so the assertion can pass only if init writes the field.
		ServiceExtension.appContext = null;
		FREContext context = HostExample.init(new ServiceExtension());
		assertSame(context.getActivity().getApplicationContext(), ServiceExtension.appContext);
	}
}
