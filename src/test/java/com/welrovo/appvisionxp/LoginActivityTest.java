/*
 * Each test drives LoginActivity through StandInTest.login, which types a user and password, taps
 * the button and idles the main looper so that the reply from TrackingServiceStandIn is shown
 * before the assertions run. A good login must store the key in the default SharedPreferences and
 * start PrincipalActivity. Empty fields must give a toast and send nothing. Refused logins, an
 * HTTP error, an unreadable reply, a stopped service and a missing network must each give their
 * own dialog message. The last test rotates the screen while a reply is still queued and checks
 * that the progress dialog closes without a reply dialog following.
 */
package com.welrovo.appvisionxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StandInTest {

	@Test
	public void goodUserAndPasswordStoreTheKeyAndOpenTheVehicleList() {
		LoginActivity activity = login("joao", "senha123");

		// The service answers Logar with the user's key and login joined by a semicolon, and only
		// the key is expected under KEY_LOGIN.
		assertEquals("CHAVE-JOAO", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(LoginActivity.KEY_LOGIN, null));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrincipalActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAreToldAndNothingIsSent() throws Exception {
		// With the service stopped, any request would end in an error dialog, so the assertNull on
		// the latest dialog below proves that neither login reached the network.
		service.stop();
		LoginActivity activity = login("", "senha123");
		assertEquals("O campo Usuário deve ser preenchido.", ShadowToast.getTextOfLatestToast());
		// A password made only of spaces counts as empty.
		login("joao", "   ");
		assertEquals("O campo Senha deve ser preenchido.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void refusedLoginsAreShownAsDialogs() {
		// A wrong password makes the service answer false. A known user whose fifth data field
		// differs from the device id set in StandInTest makes it answer imei instead.
		login("joao", "errada");
		assertEquals("Usuário e/ou senha inválidos.", lastDialogMessage());

		login("maria", "senha456");
		assertEquals("Acesso não autorizado para este aparelho.", lastDialogMessage());
	}

	@Test
	public void networkAndServiceFailuresAreShownWithTheirMessages() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address. The /error path answers
		// 500 with no body, and /text answers 200 with five bytes that are not XML, so parsing the
		// envelope fails.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/error", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/text", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Each login reads the property again, so changing the path changes which failure it
			// meets.
			System.setProperty("appvisionxp.url", address + "/error");
			login("joao", "senha123");
			assertEquals("Serviço indisponível (HR).", lastDialogMessage());

			System.setProperty("appvisionxp.url", address + "/text");
			login("joao", "senha123");
			assertEquals("Não foi possível interpretar a resposta do servidor.", lastDialogMessage());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server bound to its
			// port.
			server.stop(0);
		}

		// With the service stopped, its port refuses connections, which must give a different
		// message from the HTTP 500 case above.
		service.stop();
		System.setProperty("appvisionxp.url", service.url());
		login("joao", "senha123");
		assertEquals("Serviço indisponível.", lastDialogMessage());

		// A null active network makes the shadowed ConnectivityManager report no connection.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		login("joao", "senha123");
		assertEquals("Sem conexão com a internet.", lastDialogMessage());
	}

	@Test
	public void turningTheDeviceDuringALoginClosesItsDialogs() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		// tapLogin does not idle, so the refused login's reply is still queued on the main looper
		// when the configuration changes.
		tapLogin(controller.get(), "joao", "errada");
		Dialog progress = ShadowDialog.getLatestDialog();

		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The queued reply is delivered only by the idle after the rotation, so it arrives after
		// the configuration change.
		controller.configurationChange(landscape);
		idle();

		assertFalse(progress.isShowing());
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog()); // and no reply shown
	}
}
