/*
 * Signs the user in: once both trimmed fields are filled in, a background task sends them through
 * SoapWS.Login and reads the part of the reply before the first semicolon. A reply of "false" or
 * "imei" becomes an error message shown in an alert. Any other value is saved under KEY_LOGIN in
 * the default shared preferences, and then PrincipalActivity opens. A cancelable progress dialog
 * stays up while the task works, and the task is cancelled when this screen is destroyed.
 */
package com.welrovo.appvisionxp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity  extends SherlockActivity{
	/**
	 * Preference key under which a successful login stores the key returned by the service.
	 */
	public static final String KEY_LOGIN = "KEY_LOGIN";
	
	private EditText edtUsuario;
	private EditText edtSenha;
	private SoapWS service;
	private LoginAsyncTask loginTask;
	
	private String getLogin(){
		return edtUsuario.getText().toString().trim();
	}
	
	private String getSenha(){
		return edtSenha.getText().toString().trim();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		// Turns off HTTP keep-alive for the whole process, so each request opens a fresh
		// connection.
		System.setProperty("http.keepAlive", "false");
		
		edtUsuario = (EditText) findViewById(R.id.edtUsuario);
		edtSenha = (EditText) findViewById(R.id.edtSenha);
		
		service = new SoapWS(this);
		
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The username is checked first, so when both fields are empty only the username
				// message appears.
				if (getLogin().isEmpty()){
					Toast.makeText(LoginActivity.this, "O campo Usuário deve ser preenchido."
							, Toast.LENGTH_SHORT).show();
				} else if(getSenha().isEmpty()){
					Toast.makeText(LoginActivity.this, "O campo Senha deve ser preenchido."
							, Toast.LENGTH_SHORT).show();
				} else {
					InputMethodManager inputManager = (InputMethodManager) LoginActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					// Hides the keyboard before the progress dialog covers the screen.
					inputManager.hideSoftInputFromWindow(
							LoginActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// A new task is made on each click because an AsyncTask can run only once; the
					// field keeps the latest one so onDestroy can cancel it.
					loginTask = new LoginAsyncTask();
					loginTask.execute();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A login still running when the screen goes (turning the device recreates it) is
		// cancelled, so neither its progress nor its result is shown on this screen afterwards.
		if (loginTask != null) {
			loginTask.cancel(false);
			loginTask.dialog.dismiss();
		}
	}
	
	private class LoginAsyncTask extends AsyncTask<Void, Void, ResultLogin> {

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute or in the activity's onDestroy.
		 */
		private final ProgressDialog dialog = new ProgressDialog(LoginActivity.this);

		@Override
		protected ResultLogin doInBackground(Void... params) {
			// Starts as the "Processo cancelado." failure, so a task cancelled before its work
			// begins returns this message with status 0.
			ResultLogin resultLogin = new ResultLogin();
			resultLogin.Status = 0;
			resultLogin.Message = "Processo cancelado.";

			if (!this.isCancelled())
				try {
					String result = service.Login(getLogin(), getSenha());
					
					// Example: the reply " abc123;x " trims to "abc123;x" and splits to the key
					// "abc123"; a reply with no semicolon yields the whole trimmed text.
					String chave = result.trim().split(";")[0];
					
					if (chave.equals("false")) {
						resultLogin.Message = "Usuário e/ou senha inválidos.";
					} else if (chave.equals("imei")) {
						resultLogin.Message = "Acesso não autorizado para este aparelho.";
					} else {
						resultLogin.Status = 1;
						resultLogin.KeyLogin = chave;
					}
					
				} catch (HttpResponseException e) {
					// Each failure keeps status 0 and carries the matching user-facing message to
					// the alert.
					e.printStackTrace();
					resultLogin.Message = SoapWS.MSG_HttpResponseException;
				} catch (IOException e) {
					resultLogin.Message = SoapWS.MSG_IOException;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					resultLogin.Message = SoapWS.MSG_XmlPullParserException;
					e.printStackTrace();
				} catch (InternetConnectionException e) {
					resultLogin.Message = InternetConnectionException.MSG_ERROR;
					e.printStackTrace();
				}

			return resultLogin;
		}

		@Override
		protected void onPostExecute(final ResultLogin result) {

			// AsyncTask calls onCancelled instead of this method for a cancelled task, so this
			// runs only for logins that were not cancelled.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (result.Status == 1) {
				// Clears the password so it is not left in the field when the user comes back to
				// this screen.
				edtSenha.setText("");
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(KEY_LOGIN, result.KeyLogin);
				// commit writes the key synchronously, before the next screen starts.
				editor.commit();

				Intent intent = new Intent(LoginActivity.this, PrincipalActivity.class);
				startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle(getResources().getString(R.string.app_name));
				builder.setMessage(result.Message);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Efetuando login...");
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			// Back or a touch outside the dialog cancels the task without interrupting it: the
			// SOAP call still finishes, but its result is not shown.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (!LoginAsyncTask.this.isCancelled())
						LoginAsyncTask.this.cancel(false);
				}
			});

			dialog.show();
		}
	}
	
	/**
	 * Status 1 means success with KeyLogin set; 0 means failure, with Message shown in the alert.
	 */
	private class ResultLogin {
		public int Status = 0;
		public String Message = "";
		public String KeyLogin = "";
	}
}
