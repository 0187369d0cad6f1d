package com.obdavik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * The start command (README): starts the back-end stand-in on 127.0.0.1, points the JVM's HTTP
 * proxy at it, launches the app as Android would and prints the screen shown after the splash.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer server = AppHost.startServer();
		System.out.println(AppHost.screen(AppHost.launch()));
		server.stop();
	}
}
