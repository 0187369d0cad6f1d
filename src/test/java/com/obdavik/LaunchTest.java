/*
 * Checks which screen AppHost.launch ends on: the registration screen on a fresh install, and the
 * main screen once user data is stored.
 */
package com.obdavik;

import static org.junit.Assert.assertEquals;

import com.obdavik.library.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void newInstallOpensRegistrationAfterSplash() throws Exception {
		assertEquals(UserInteraction.class, AppHost.launch().getClass());
	}

	@Test
	public void registeredUserOpensMainScreen() throws Exception {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		// Creates the tables first so setUserData has somewhere to write.
		helper.create_tables();
		helper.setUserData("9876543210", "1001", "AB12");
		assertEquals(MainActivity.class, AppHost.launch().getClass());
	}
}
