/*
 * Checks through Start.launch that the manifest's launcher activity is LoginActivity, with user
 * and password EditTexts and a login button labelled Entrar.
 */
package com.welrovo.appvisionxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensLoginWithItsFieldsAndButton() throws Exception {
		Activity activity = Start.launch();

		assertTrue(activity instanceof LoginActivity);
		assertTrue(activity.findViewById(R.id.edtUsuario) instanceof EditText);
		assertTrue(activity.findViewById(R.id.edtSenha) instanceof EditText);
		assertEquals("Entrar", ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());
	}
}
