/*
 * A base class that gives every Robolectric test its own TrackingServiceStandIn, running on a
 * temporary copy of stubs/frota.txt. It points the appvisionxp.url system property at that server
 * and fixes the device id and the AsyncTask executor; the @After method restores the executor,
 * stops the server and deletes the copy. The helpers log in, open the vehicle list, edit the data
 * file, and read back rows, plates and the latest dialog. Most of them idle the main looper first,
 * so replies queued by the app are on screen before anything is read. Subclasses use the principal
 * field to pause, resume or rotate the list that principal() opened.
 */
package com.welrovo.appvisionxp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.TrackingServiceStandIn;

/** Runs each test against the tracking service's stand-in, on a copy of its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected Path data;
	protected TrackingServiceStandIn service;
	protected ActivityController<PrincipalActivity> principal;

	@Before
	public void startService() throws Exception {
		// Each test edits its own copy, so stubs/frota.txt never changes and no test sees another
		// test's edits.
		data = Files.createTempFile("frota", ".txt");
		Files.copy(Paths.get("stubs/frota.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		// The server listens on a free port, which url() reports.
		service = new TrackingServiceStandIn(data);
		System.setProperty("appvisionxp.url", service.url());
		// A login passes the service's imei check only when the user's fifth data field equals
		// this device id.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setDeviceId("358240051111110");
		// AsyncTask work then runs at once on the calling thread, leaving only its results queued
		// on the main looper for idle() to deliver.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@After
	public void stopService() throws Exception {
		// Passing null returns AsyncTask to its default executor for the test classes that run
		// later.
		ShadowPausedAsyncTask.overrideExecutor(null);
		service.stop();
		Files.delete(data);
	}

	protected static void idle() {
		// Runs every task queued on the main looper, such as results posted by background work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Changes the stand-in's data file. */
	protected void change(String from, String to) throws Exception {
		// Replaces every occurrence in the whole file. For example, change with ABC1234 and
		// ABC9999 renames that plate wherever it appears. The service rereads the file on each
		// request, so the next request sees the edit.
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	protected static String lastDialogMessage() {
		// Throws if no AlertDialog has been shown yet.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Logs in as joao and opens the vehicle list as LoginActivity does. */
	protected PrincipalActivity principal() {
		// PrincipalActivity is built from the intent the successful login started. If the login
		// failed, that intent is null.
		Intent intent = shadowOf(login("joao", "senha123")).getNextStartedActivity();
		// The controller is kept in principal, so subclasses can pause, resume or rotate this
		// activity.
		principal = Robolectric.buildActivity(PrincipalActivity.class, intent).setup();
		idle();
		return principal.get();
	}

	/** The rows the list shows. */
	protected static List<View> rows(Activity activity) {
		// Idling first lets a pending list update reach the ListView. Only its child views are
		// read, so a row counts only once it has been laid out.
		idle();
		ListView list = (ListView) activity.findViewById(R.id.lstVeiculos);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	protected static String plates(Activity activity) {
		StringBuilder plates = new StringBuilder();
		for (View row : rows(activity))
			plates.append(((TextView) row.findViewById(R.id.txtListPlaca)).getText()).append(' ');
		// For example, rows ABC1234 and ABD5678 give ABC1234 ABD5678 joined by one space, and no
		// rows give an empty string.
		return plates.toString().trim();
	}

	protected static LoginActivity login(String user, String password) {
		// A new LoginActivity is set up on every call, so fields and dialogs from an earlier login
		// do not carry over.
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		tapLogin(activity, user, password);
		idle();
		return activity;
	}

	/**
	 * Does not idle, so the reply stays queued until the caller idles. login idles at once, while
	 * the rotation test acts first.
	 */
	protected static void tapLogin(LoginActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.edtUsuario)).setText(user);
		((EditText) activity.findViewById(R.id.edtSenha)).setText(password);
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.edtSenha)); // typed there last
		activity.findViewById(R.id.btnLogin).performClick();
	}
}
