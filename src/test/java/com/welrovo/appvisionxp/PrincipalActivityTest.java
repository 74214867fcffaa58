/*
 * Each test opens the vehicle list with StandInTest.principal. It then edits the data file of
 * TrackingServiceStandIn with change and triggers a request through the menu, a row button or the
 * monitoring box, idling the main looper so the reply reaches the screen. The helpers flag,
 * refresh, command and monitoring wrap the recurring steps: reading a row's transmission icon,
 * reloading the list, sending a command and returning the reply, and shortening the reload period.
 * The service rereads its file on every request, so an edit only shows once a request follows it.
 */
package com.welrovo.appvisionxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.welrovo.appvisionxp.data.DictionaryOpenHelper;
import com.welrovo.appvisionxp.data.Veiculo;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PrincipalActivityTest extends StandInTest {

	/**
	 * Returns the drawable resource id the row's transmission ImageView was loaded from, so it can
	 * be compared with R.drawable ids.
	 */
	private static int flag(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imgVeiculoTransmissao)).getDrawable()).getCreatedFromResId();
	}

	private static void refresh(PrincipalActivity activity) {
		// Idling delivers the reloaded list to the ListView before the caller reads it.
		shadowOf(activity).clickMenuItem(R.id.mnuRefresh);
		idle();
	}

	@Test
	public void listShowsEachVehicleWithItsFlag() {
		PrincipalActivity activity = principal();

		// Rows keep the order of the vehicle lines in the data file.
		assertEquals("ABC1234 ABD5678 XYZ9876 KLM4321", plates(activity));
		assertEquals(R.drawable.ic_flag_green, flag(rows(activity).get(0)));
		assertEquals(R.drawable.ic_flag_red, flag(rows(activity).get(1)));
		assertEquals(R.drawable.ic_flag_red, flag(rows(activity).get(3)));
	}

	@Test
	public void refreshShowsTheServiceChanges() throws Exception {
		PrincipalActivity activity = principal();
		change("ABC1234", "ABC9999");

		refresh(activity);

		assertEquals("ABC9999 ABD5678 XYZ9876 KLM4321", plates(activity));
	}

	@Test
	public void filterKeepsPlatesStartingWithTheTextAlsoAfterARefresh() throws Exception {
		PrincipalActivity activity = principal();
		// Row 0 is ticked before filtering, to check that its tick survives the filter.
		rows(activity).get(0).findViewById(R.id.chkPlacaSelecionada).performClick();

		((EditText) activity.findViewById(R.id.edtBuscarVeiculo)).setText("ab");
		// The filtered list arrives later, so this polls up to 200 times at 10 ms, two seconds in
		// all, for the two expected rows. rows() idles the main looper on every pass.
		for (int i = 0; i < 200 && rows(activity).size() != 2; i++)
			Thread.sleep(10);
		// The filter ab keeps ABC1234 and ABD5678, so the match ignores case and tests the start
		// of the plate.
		assertEquals("ABC1234 ABD5678", plates(activity));
		assertTrue(((CheckBox) rows(activity).get(0).findViewById(R.id.chkPlacaSelecionada)).isChecked());

		// Renaming KLM4321 to ABE0001 makes a new match appear only after the refresh, which shows
		// the filter still applies to the reloaded list.
		change("KLM4321", "ABE0001");
		refresh(activity);
		assertEquals("ABC1234 ABD5678 ABE0001", plates(activity));
	}

	@Test
	public void dataButtonShowsTheStoredVehicle() {
		PrincipalActivity activity = principal();

		rows(activity).get(0).findViewById(R.id.layMnuAjuda).performClick();

		// The dialog title is the vehicle id, and each TextView shows one stored field of that
		// vehicle.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("101", shadowOf(dialog).getTitle().toString());
		String[] expected = { "15/12/2026 10:02", "Válido", "Ligada", "Av. Paulista, 1000", "Desligada", "62 km/h" };
		int[] ids = { R.id.txtDadosVeiculoTransmissao, R.id.txtDadosVeiculoGPS, R.id.txtDadosVeiculoIgnicao,
				R.id.txtDadosVeiculoReferencia, R.id.txtDadosVeiculoSaida, R.id.txtDadosVeiculoVelocidade };
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
	}

	/**
	 * Opens the command menu for the given row and checks its question. It then presses the given
	 * button, which picks the command sent, and returns the message of the dialog the reply
	 * opened.
	 */
	private static String command(PrincipalActivity activity, int row, int button) {
		rows(activity).get(row).findViewById(R.id.layMnuComandos).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Qual comando deseja executar?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
		return lastDialogMessage();
	}

	@Test
	public void blockAndUnblockSendTheirCommands() {
		PrincipalActivity activity = principal();

		// The service keeps the last command for each vehicle id. A second press of the same
		// button sends the same command again, so waiting.put returns it and the answer is FALSE.
		// The neutral button sends another command, which replaces the stored one and gets TRUE.
		assertEquals("Comando enviado com sucesso.", command(activity, 0, AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Comando já foi enviado, aguarde a execução no veículo.",
				command(activity, 0, AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Comando enviado com sucesso.", command(activity, 0, AlertDialog.BUTTON_NEUTRAL));
	}

	@Test
	public void replyFieldsAreStoredEmptyOnesKeepingTheirDefaults() throws Exception {
		PrincipalActivity activity = principal();

		// Reads back, by vehicle id, the Veiculo rows that the list load stored. A delta of 0 asks
		// for exact equality.
		Dao<Veiculo, Integer> dao = OpenHelperManager.getHelper(activity, DictionaryOpenHelper.class).getDao(Veiculo.class);
		assertEquals(-23.5614, dao.queryForId(101).getLatitudeDouble(), 0);
		assertEquals(-46.6559, dao.queryForId(101).getLongitudeDouble(), 0);
		// Vehicle 103 has no position and 104 has no GPS value, so these fields stay null, while
		// 104's plate is still stored.
		assertNull(dao.queryForId(103).getLatitudeDouble());
		assertNull(dao.queryForId(104).getGpsStr());
		assertEquals("KLM4321", dao.queryForId(104).getPlacaStr());
		// Pairs with getHelper above, because OpenHelperManager counts the users of its helper.
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void listRepliesWithoutVehiclesAndLostServiceAreShownAsMessages() throws Exception {
		PrincipalActivity activity = principal();

		// The file now holds one user line and a single vehicle line ;;; which ListaVeiculos
		// returns unchanged, and the app must show that text as a message.
		Files.write(data, "user joao senha123 CHAVE-JOAO 358240051111110\n;;;\n".getBytes());
		refresh(activity);
		assertEquals(";;;", lastDialogMessage());

		// The spaces around the key limit the change to the user line. The key the app sends then
		// matches no user, so the service collects no vehicles and answers false.
		change(" CHAVE-JOAO ", " OUTRA ");
		refresh(activity);
		assertEquals("Não existem veículos para ser exibidos.", lastDialogMessage());

		// With the service stopped the refresh fails, and the rows from the last good load stay
		// listed.
		service.stop();
		refresh(activity);
		assertEquals("Serviço indisponível.", lastDialogMessage());
		assertEquals("ABC1234 ABD5678 XYZ9876 KLM4321", plates(activity));
	}

	@Test
	public void commandRepliesForAnotherUsersVehicleAndAnUnknownKey() throws Exception {
		PrincipalActivity activity = principal();

		// The trailing semicolon limits the change to the start of a vehicle line. With that plate
		// gone, EnviarComando finds no line that starts with the sent plate and ends with the id,
		// so it answers false.
		change("ABC1234;", "XXX0000;");
		assertEquals("Comando não enviado e não executado.", command(activity, 0, AlertDialog.BUTTON_NEGATIVE));

		// With the key changed no user matches, so the service answers falses.
		change(" CHAVE-JOAO ", " OUTRA ");
		assertEquals("Sem permissão para enviar comandos.", command(activity, 0, AlertDialog.BUTTON_NEGATIVE));
	}

	@Test
	public void commandForAVehicleThatARefreshRemovedIsNotSent() throws Exception {
		PrincipalActivity activity = principal();
		// The command menu is opened before the refresh that removes vehicle 104's line, so the
		// command is picked for a vehicle the app no longer lists.
		rows(activity).get(3).findViewById(R.id.layMnuComandos).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		change("KLM4321;;;;;;;;;;104", "");
		refresh(activity);

		menu.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Não foi possível carregar os dados do veículo.", lastDialogMessage());
	}

	/** The monitoring box, with the period shortened to 100 ms. */
	private static CheckBox monitoring(PrincipalActivity activity) throws Exception {
		// The field is found by the name tempoTimer, so renaming that field in PrincipalActivity
		// makes this throw NoSuchFieldException.
		Field tempoTimer = PrincipalActivity.class.getDeclaredField("tempoTimer");
		tempoTimer.setAccessible(true);
		tempoTimer.set(activity, 100);
		return (CheckBox) activity.findViewById(R.id.chkAtivarMonitoramento);
	}

	@Test
	public void monitoringReloadsEveryPeriodWhileTicked() throws Exception {
		PrincipalActivity activity = principal();
		CheckBox monitoramento = monitoring(activity);

		// The first tick only asks for confirmation, and declining it leaves the box unticked.
		monitoramento.performClick();
		assertEquals("Esta ação requer um maior consumo de bateria e dados. Deseja continuar?", lastDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(monitoramento.isChecked());

		monitoramento.performClick();
		// The file is changed before confirming, so seeing ABC0001 without any wait shows that
		// confirming reloads at once.
		change("ABC1234", "ABC0001");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(plates(activity).startsWith("ABC0001"));

		change("ABC0001", "ABC0002");
		// Polls up to 100 times at 20 ms, two seconds in all, for a reload made by the period
		// alone.
		for (int i = 0; i < 100 && !plates(activity).startsWith("ABC0002"); i++)
			Thread.sleep(20);
		assertTrue(plates(activity).startsWith("ABC0002"));

		monitoramento.performClick();
		change("ABC0002", "ABC0003");
		// Half a second is five shortened periods, and the plate must not change after unticking.
		Thread.sleep(500);
		assertTrue(plates(activity).startsWith("ABC0002"));
	}

	@Test
	public void monitoringStopsWhenUntickedAfterAPauseWhileAskingToConfirm() throws Exception {
		PrincipalActivity activity = principal();
		CheckBox monitoramento = monitoring(activity);

		monitoramento.performClick();
		// Pausing and resuming while the confirmation is open, then confirming and unticking, must
		// still leave no periodic reload running.
		principal.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		monitoramento.performClick();
		idle();

		change("ABC1234", "ABC0003");
		Thread.sleep(500);
		assertTrue(plates(activity).startsWith("ABC1234"));
	}

	@Test
	public void upClosesTheList() {
		PrincipalActivity activity = principal();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void turningTheDeviceKeepsTheListAndForgetsTheIdsSentToTheMap() throws Exception {
		PrincipalActivity activity = principal();
		rows(activity).get(0).findViewById(R.id.chkPlacaSelecionada).performClick();
		shadowOf(activity).clickMenuItem(R.id.mnuIrMapa);
		change("ABC1234", "ABC9999");

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		principal.configurationChange(landscape);

		// The same instance shows the activity was not recreated. The unchanged plates show that
		// no reload ran despite the edit above. The map menu then asking to choose shows that the
		// ticks made before the rotation are cleared.
		assertSame(activity, principal.get());
		assertEquals("ABC1234 ABD5678 XYZ9876 KLM4321", plates(activity));
		shadowOf(activity).clickMenuItem(R.id.mnuIrMapa);
		assertEquals("Para visualizar o mapa é necessário selecionar um ou mais veículos.",
				ShadowToast.getTextOfLatestToast());
	}
}
