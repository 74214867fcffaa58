/*
 * Both tests reach MapaActivity from the vehicle list that StandInTest.principal opens. The first
 * test ticks rows, follows the map menu item, builds MapaActivity from the intent
 * PrincipalActivity recorded, and reads the markers and camera that GoogleMap writes as text into
 * the first child of mapVeiculos. The second test checks that with no ticked rows, or with no list
 * loaded, the menu item only shows a toast.
 */
package com.welrovo.appvisionxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MapaActivityTest extends StandInTest {

	@Test
	public void tickedVehiclesWithAPositionAreMarkedAndTheCameraGoesToTheFirst() {
		PrincipalActivity activity = principal();
		List<View> rows = rows(activity);
		// Row 2 is ticked first but gets no marker, so the camera landing on ABC1234 shows that it
		// targets the first marked vehicle, not the first one ticked.
		rows.get(2).findViewById(R.id.chkPlacaSelecionada).performClick();
		rows.get(0).findViewById(R.id.chkPlacaSelecionada).performClick();
		rows.get(1).findViewById(R.id.chkPlacaSelecionada).performClick();

		shadowOf(activity).clickMenuItem(R.id.mnuIrMapa);
		// Robolectric records the started intent without opening the activity, so the activity is
		// built here from that intent.
		MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();

		assertEquals("Marcador ABC1234 em -23.5614,-46.6559 (ícone pin_car)\n"
				+ "Marcador ABD5678 em -22.9068,-43.1729 (ícone pin_car)\n"
				+ "Câmera em -23.5614,-46.6559 zoom 15.0\n",
				((TextView) ((ViewGroup) mapa.findViewById(R.id.mapVeiculos)).getChildAt(0)).getText().toString());

		shadowOf(mapa).clickMenuItem(android.R.id.home);
		assertTrue(mapa.isFinishing());
	}

	@Test
	public void withNothingTickedOrNoListTheMapAsksToChoose() {
		String choose = "Para visualizar o mapa é necessário selecionar um ou mais veículos.";
		PrincipalActivity activity = principal();
		shadowOf(activity).clickMenuItem(R.id.mnuIrMapa);
		assertEquals(choose, ShadowToast.getTextOfLatestToast());

		// With the service stopped, the login inside principal() fails, so PrincipalActivity
		// starts without the login's intent and loads no list.
		service.stop();
		// Clears the first toast, so the assertion below can only see a toast from this second
		// try.
		ShadowToast.reset();
		activity = principal();
		shadowOf(activity).clickMenuItem(R.id.mnuIrMapa);
		assertEquals(choose, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
