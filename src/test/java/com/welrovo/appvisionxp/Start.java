/*
 * Start launches the app once for a person to inspect it. start runs TrackingServiceStandIn on
 * stubs/frota.txt and points appvisionxp.url at it. It then lists the users in that file, opens
 * the launcher activity through launch, walks the content view with print, and stops the server.
 * StartTest calls launch as well, so both open whichever activity the manifest declares.
 */
package com.welrovo.appvisionxp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServiceStandIn;

/**
 * The app's start in its host, Robolectric (mvn test -Dtest=Start): starts the tracking service's
 * stand-in, opens the activity the manifest declares as MAIN/LAUNCHER and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * getLaunchIntentForPackage returns null when no activity is declared MAIN/LAUNCHER, which
	 * makes this line throw a NullPointerException. asSubclass throws ClassCastException if the
	 * named class is not an Activity.
	 */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup().get();
	}

	@Test
	public void start() throws Exception {
		// The file is used in place, not copied, and this run only reads it.
		Path data = Paths.get("stubs/frota.txt");
		TrackingServiceStandIn service = new TrackingServiceStandIn(data);
		System.setProperty("appvisionxp.url", service.url());
		System.out.println("Tracking service stand-in at " + service.url() + ", users (login password key imei):");
		// substring(5) drops the user prefix, so a line user a b c d prints as a b c d.
		for (String line : Files.readAllLines(data))
			if (line.startsWith("user "))
				System.out.println("  " + line.substring(5));
		Activity activity = launch();
		System.out.println("Opened " + activity.getClass().getName());
		print(activity.findViewById(android.R.id.content));
		service.stop();
	}

	/**
	 * Walks the view tree depth first. Buttons and EditTexts are TextViews, so they are printed
	 * too, and a null hint prints as empty.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + text.getClass().getSimpleName() + " text=\"" + text.getText() + "\" hint=\""
					+ (text.getHint() == null ? "" : text.getHint()) + "\"");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
