/*
 * Loads a vehicle list from a SOAP service into a local ORMLite table and shows it in a filterable
 * list. From the list the user can open a map of the selected vehicles, view one vehicle's
 * details, or send block and unblock commands. ListaVeiculosAsyncTask calls the service off the UI
 * thread, wipes the table and refills it from the semicolon-separated reply, then reads every row
 * back into a new VeiculosAdapter. A monitoring checkbox starts a Timer that reruns that task
 * every tempoTimer milliseconds; onPause stops it and onResume restarts it when the box is still
 * ticked. ComandoAsyncTask looks up the vehicle's plate in the table before sending a command and
 * shows the service's reply in a dialog.
 */
package com.welrovo.appvisionxp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welrovo.appvisionxp.data.DictionaryOpenHelper;
import com.welrovo.appvisionxp.data.Veiculo;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

public class PrincipalActivity extends SherlockActivity {

	/**
	 * Obtained lazily by getHelper and released in onDestroy; null means no helper is held, so the
	 * get and release calls stay paired.
	 */
	private DictionaryOpenHelper databaseHelper = null;
	private SoapWS service;
	private CheckBox chkAtivarMonitoramento;
	private VeiculosAdapter adapter;
	/**
	 * Taken from the adapter when the map is opened and cleared on a configuration change; stays
	 * null until the map is first requested.
	 */
	private ArrayList<Integer> idsVeiculosSelecionados = null;
	private Timer timerAtual;
	/**
	 * Polling interval in milliseconds, used both as the first delay and as the period: 180000 ms
	 * is 3 minutes, so the first automatic refresh comes 3 minutes after monitoring starts.
	 */
	private int tempoTimer = 180000;

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the periodic refresh while the activity is not in front; onResume starts it again
		// if the checkbox is still ticked.
		desligarMonitoramento();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (chkAtivarMonitoramento.isChecked())
			ligarMonitoramento();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Sets a process-wide system property that turns off HTTP keep-alive, so every request
		// opens a new connection.
		System.setProperty("http.keepAlive", "false");

		chkAtivarMonitoramento = (CheckBox) findViewById(R.id.chkAtivarMonitoramento);
		chkAtivarMonitoramento
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Ticking the box only asks for confirmation, and monitoring starts on
						// "Sim". "Não" unticks the box, which fires this listener again with false
						// and so calls desligarMonitoramento; that call does nothing when no timer
						// exists.
						if (isChecked) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									PrincipalActivity.this);
							builder.setTitle(getResources().getString(
									R.string.app_name));
							builder.setMessage("Esta ação requer um maior consumo de bateria e dados. Deseja continuar?");

							builder.setNegativeButton("Não",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											chkAtivarMonitoramento
													.setChecked(false);
											dialog.cancel();
										}
									});

							builder.setPositiveButton("Sim",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											ligarMonitoramento();

											dialog.cancel();
											// Refreshes once right away, because the timer's first
											// run only comes after tempoTimer.
											new ListaVeiculosAsyncTask()
													.execute();
										}
									});
							builder.show();

						} else {

							desligarMonitoramento();
						}
					}
				});

		EditText edtBuscarVeiculo = (EditText) findViewById(R.id.edtBuscarVeiculo);
		edtBuscarVeiculo.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// adapter stays null until the first successful load, so text typed before then is
				// not filtered here; onPostExecute hands the current search text to the new
				// adapter instead.
				if (adapter != null)
					adapter.getFilter().filter(s);

			}
		});

		service = new SoapWS(this);
		// The first load starts as soon as the activity is created.
		carregarListaPlacas();
	}

	private void desligarMonitoramento() {
		// A cancelled Timer can't be scheduled again, which is why ligarMonitoramento creates a
		// new Timer each time.
		if (timerAtual != null)
			timerAtual.cancel();
	}

	private void ligarMonitoramento() {

		// The Handler is bound to the thread that calls ligarMonitoramento, which is always a UI
		// callback here. Posting to it moves each Timer tick onto the UI thread, where
		// AsyncTask.execute has to be called.
		final Handler handler = new Handler();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							new ListaVeiculosAsyncTask().execute();

						} catch (Exception e) {
						}
					}
				});
			}
		};

		// A timer already running (onResume starts one while the confirmation is still open) is
		// cancelled first, so timerAtual always holds the only one.
		desligarMonitoramento();
		timerAtual = new Timer();
		timerAtual.schedule(doAsynchronousTask, tempoTimer, tempoTimer);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When this callback is called, the remembered map selection is dropped; the next map
		// request reads it again from the adapter.
		if (idsVeiculosSelecionados != null)
			idsVeiculosSelecionados.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.principal, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// true tells the menu framework the item was consumed; unknown ids return false so other
		// handlers can take them.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.mnuIrMapa:
			abrirMapa();
			break;
		case R.id.mnuRefresh:
			carregarListaPlacas();
			break;
		// The action bar's up button, enabled in onCreate, closes this activity.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	private void abrirMapa() {
		String msg = "Para visualizar o mapa é necessário selecionar um ou mais veículos.";
		if (adapter != null) {
			// The selection is read at click time. The same toast appears whether no list has been
			// loaded yet or no vehicle is selected.
			idsVeiculosSelecionados = adapter.getIdsSelecionados();
			if (idsVeiculosSelecionados.size() > 0) {

				Intent intent = new Intent(this, MapaActivity.class);
				// toArray() yields an Object[], which putExtra stores as a Serializable extra
				// under the key MapaActivity reads.
				intent.putExtra(MapaActivity.INTENT_LISTA_IDS,
						idsVeiculosSelecionados.toArray());
				startActivity(intent);
			} else
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

	}

	private void carregarListaPlacas() {
		new ListaVeiculosAsyncTask().execute();
	}

	public void bloquearVeiculo(Integer idVeiculo) {
		// The command strings "1" and "0" are passed unchanged to EnviaComando; bloquearVeiculo
		// sends "1" and desbloquearVeiculo sends "0".
		new ComandoAsyncTask(idVeiculo, "1").execute();
	}

	public void desbloquearVeiculo(Integer idVeiculo) {
		new ComandoAsyncTask(idVeiculo, "0").execute();
	}

	public void exibirDadosVeiculo(final Integer idVeiculo) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title shows the numeric id, not the plate.
		builder.setTitle(String.valueOf(idVeiculo));

		View view = getLayoutInflater().inflate(R.layout.dialog_dados_veiculos,
				null);

		// The view is filled before it is attached. If the lookup fails, a toast appears and the
		// dialog still opens with the layout's default texts.
		carregarDadosVeiculo(view, idVeiculo);

		builder.setView(view);

		builder.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();

	}

	private void carregarDadosVeiculo(View view, Integer idVeiculo) {
		// Each database use in this class wraps the shared helper in a fresh
		// AndroidConnectionSource and closes it in a finally block.
		ConnectionSource connectionSource = new AndroidConnectionSource(
				getHelper());
		try {
			Dao<Veiculo, Integer> veiculoDao = DaoManager.createDao(
					connectionSource, Veiculo.class);

			Veiculo veiculo = veiculoDao.queryForId(idVeiculo);

			if (veiculo != null) {

				TextView txtTransmissao = (TextView) view
						.findViewById(R.id.txtDadosVeiculoTransmissao);
				txtTransmissao.setText(veiculo.getTransmissaoStr());

				TextView txtGps = (TextView) view
						.findViewById(R.id.txtDadosVeiculoGPS);
				txtGps.setText(veiculo.getGpsStr());

				TextView txtIgnicao = (TextView) view
						.findViewById(R.id.txtDadosVeiculoIgnicao);
				txtIgnicao.setText(veiculo.getIgnicaoStr());

				TextView txtReferencia = (TextView) view
						.findViewById(R.id.txtDadosVeiculoReferencia);
				txtReferencia.setText(veiculo.getPontoReferenciaStr());

				TextView txtSaida = (TextView) view
						.findViewById(R.id.txtDadosVeiculoSaida);
				txtSaida.setText(veiculo.getSaidaStr());

				TextView txtVelocidade = (TextView) view
						.findViewById(R.id.txtDadosVeiculoVelocidade);
				txtVelocidade.setText(veiculo.getVelocidadeStr());
			} else {
				Toast.makeText(this,
						"Não foi possível carregar os dados do veículo.",
						Toast.LENGTH_SHORT).show();
			}

		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this,
					"Não foi possível acessar o banco de dados interno.",
					Toast.LENGTH_SHORT).show();
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
				e.printStackTrace();
				Toast.makeText(this,
						"Não foi possível acessar o banco de dados interno.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The release only happens when getHelper actually obtained a helper.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private DictionaryOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DictionaryOpenHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Fetches, stores and displays the vehicle list. A result with Status 1 means the table was
	 * rebuilt; any other result carries a message to show in a dialog.
	 */
	private class ListaVeiculosAsyncTask extends
			AsyncTask<Void, Void, ResultComando> {
		/**
		 * One progress dialog per task instance. It is shown in onPreExecute and can be dismissed
		 * from both the background finally block and onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				PrincipalActivity.this);

		private void showMessage(String msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PrincipalActivity.this);
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage(msg);

			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			builder.show();
		}

		private void dismissDialog() {
			// The isShowing guard makes a second dismiss call harmless when both completion paths
			// call this.
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected ResultComando doInBackground(Void... args) {

			ResultComando resultComando = new ResultComando();
			// This is the default result: if the task was cancelled before its check, "Processo
			// cancelado." is returned.
			resultComando.Status = 0;
			resultComando.Message = "Processo cancelado.";

			if (!isCancelled()) {

				try {
					String result = service.ListaVeiculos();

					// The literal reply "false" means there are no vehicles. The comparison
					// happens before trimming.
					if (!result.equals("false")) {
						// Example: "ABC1234;1;60;-23.5;-46.6;ON;Ref;OK;0;on;7;" splits into 11
						// fields, because split drops trailing empty strings, so a final ";" adds
						// no field. Those 11 fields make one vehicle with id 7.
						String[] array = result.trim().split(";");

						if (array.length == 0)
							resultComando.Message = result;
						else {

							ConnectionSource connectionSource = new AndroidConnectionSource(
									getHelper());
							try {
								Dao<Veiculo, Integer> veiculoDao = DaoManager
										.createDao(connectionSource,
												Veiculo.class);
								// Every existing row is deleted before the new ones are inserted,
								// so vehicles missing from this reply disappear from the list.
								veiculoDao.deleteBuilder().delete();

								// each vehicle takes 11 consecutive fields, the last one being its id
								int rec = 0;
								Veiculo veiculo = null;
								for (int i = 0; i < array.length; i++) {

									String itemArray = array[i];

									// rec is the field position inside the current vehicle record,
									// running from 0 to 10.
									if (rec == 0) {
										veiculo = new Veiculo();
										veiculo.setPlacaStr(itemArray);
									} else if (rec == 1) {
										// An empty field leaves that property at the Veiculo's
										// default value.
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setTransmissaoStr(itemArray);
									} else if (rec == 2) {
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setVelocidadeStr(itemArray);
									} else if (rec == 3) {
										// Double.valueOf always expects '.' as the decimal
										// separator, whatever the device locale.
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setLatitudeDouble(Double
													.valueOf(itemArray));
									} else if (rec == 4) {
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setLongitudeDouble(Double
													.valueOf(itemArray));
									} else if (rec == 5) {
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setIgnicaoStr(itemArray);
									} else if (rec == 6) {
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setPontoReferenciaStr(itemArray);
									} else if (rec == 7) {
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setGpsStr(itemArray);
									} else if (rec == 8) {
										if (itemArray != null
												&& !itemArray.isEmpty())
											veiculo.setSaidaStr(itemArray);
									} else if (rec == 9) {

										if (itemArray != null
												&& !itemArray.isEmpty()) {
											// Uppercased with the device's default locale, so "on"
											// in the example is stored as "ON".
											itemArray = itemArray
													.toUpperCase(Locale.getDefault());
											veiculo.setOnlineStr(itemArray);
										}
									} else if (rec == 10) {
										// The id field ends a record: the vehicle is inserted and
										// rec is set to -1 so the increment below starts the next
										// vehicle at 0. A trailing group of fewer than 11 fields
										// is never inserted.
										veiculo.setIdVeiculo(Integer
												.valueOf(itemArray));

										veiculoDao.create(veiculo);
										rec = -1;
									}

									rec++;
								}
								// Status becomes 1 only when the whole loop ran without an
								// exception.
								resultComando.Status = 1;
							} finally {
								dismissDialog();
								connectionSource.close();
							}
						}
					} else
						resultComando.Message = "Não existem veículos para ser exibidos.";
				} catch (HttpResponseException e) {
					e.printStackTrace();
					resultComando.Message = SoapWS.MSG_HttpResponseException;
				} catch (IOException e) {
					resultComando.Message = SoapWS.MSG_IOException;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					resultComando.Message = SoapWS.MSG_XmlPullParserException;
					e.printStackTrace();
				} catch (InternetConnectionException e) {
					resultComando.Message = InternetConnectionException.MSG_ERROR;
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
					resultComando.Message = "Não foi possível acessar o banco de dados interno.";
				}
			}

			return resultComando;
		}

		@Override
		protected void onPostExecute(ResultComando result) {

			if (result.Status == 1) {
				ConnectionSource connectionSource = new AndroidConnectionSource(
						getHelper());
				try {
					try {
						Dao<Veiculo, Integer> veiculoDao = DaoManager.createDao(
								connectionSource, Veiculo.class);
						// Rows are read back from the table rather than taken from the parsed
						// reply, so the list shows what was actually stored.
						List<Veiculo> veiculos = veiculoDao.queryForAll();
						ListView lstVeiculos = (ListView) findViewById(R.id.lstVeiculos);
						EditText edtBuscarVeiculo = (EditText) findViewById(R.id.edtBuscarVeiculo);

						// Passing the current search text lets the new adapter start already
						// filtered by what the user typed.
						adapter = new VeiculosAdapter(PrincipalActivity.this,
								veiculos, edtBuscarVeiculo.getText().toString()
										.trim());
						lstVeiculos.setAdapter(adapter);
					} finally {
						dismissDialog();
						connectionSource.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					result.Message = "Não foi possível acessar o banco de dados interno.";
					showMessage(result.Message);
				}

			} else {
				dismissDialog();
				showMessage(result.Message);

			}

		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando veículos...");
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// cancel(false) does not interrupt a request already in progress; it only
					// makes isCancelled() true. A cancelled AsyncTask calls onCancelled instead of
					// onPostExecute, so its result is never shown.
					if (!isCancelled())
						cancel(false);
				}
			});
			dialog.show();
		}

	}

	/**
	 * Sends one command for one vehicle and always ends by showing a dialog with the outcome
	 * message.
	 */
	private class ComandoAsyncTask extends
			AsyncTask<Void, Void, ResultComando> {
		private final ProgressDialog dialog = new ProgressDialog(
				PrincipalActivity.this);
		private Integer idVeiculo;
		private String comando;

		public ComandoAsyncTask(Integer idVeiculo, String comando) {
			this.idVeiculo = idVeiculo;
			this.comando = comando;
		}

		@Override
		protected ResultComando doInBackground(Void... args) {

			ResultComando resultComando = new ResultComando();
			// Status is never set in this task; onPostExecute only reads Message.
			resultComando.Message = "Processo cancelado.";

			if (!isCancelled()) {

				try {

					ConnectionSource connectionSource = new AndroidConnectionSource(
							getHelper());
					Veiculo veiculo;
					try {
						Dao<Veiculo, Integer> veiculoDao = DaoManager.createDao(
								connectionSource, Veiculo.class);
						// The plate comes from the local table because EnviaComando needs both the
						// id and the plate.
						veiculo = veiculoDao.queryForId(idVeiculo);
					} finally {
						connectionSource.close();
					}
					// A refresh may have removed the vehicle from the table since its row was shown.
					if (veiculo == null) {
						resultComando.Message = "Não foi possível carregar os dados do veículo.";
						return resultComando;
					}
					String result = service.EnviaComando(idVeiculo,
							veiculo.getPlacaStr(), comando);

					result = result.trim();
					// Case matters: "FALSE" and "false" are different replies. Any other reply
					// leaves Message as "Processo cancelado.".
					if (result.equals("FALSE"))
						resultComando.Message = "Comando já foi enviado, aguarde a execução no veículo.";
					else if (result.equals("TRUE"))
						resultComando.Message = "Comando enviado com sucesso.";
					else if (result.equals("false"))
						resultComando.Message = "Comando não enviado e não executado.";
					else if (result.equals("falses"))
						resultComando.Message = "Sem permissão para enviar comandos.";

				} catch (HttpResponseException e) {
					e.printStackTrace();
					resultComando.Message = SoapWS.MSG_HttpResponseException;
				} catch (IOException e) {
					resultComando.Message = SoapWS.MSG_IOException;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					resultComando.Message = SoapWS.MSG_XmlPullParserException;
					e.printStackTrace();
				} catch (InternetConnectionException e) {
					resultComando.Message = InternetConnectionException.MSG_ERROR;
					e.printStackTrace();
				} catch (SQLException e) {
					resultComando.Message = "Não foi possível acessar o banco de dados interno.";
					e.printStackTrace();
				}
			}

			return resultComando;
		}

		@Override
		protected void onPostExecute(ResultComando result) {
			// The progress dialog may already be gone if the user cancelled it, which is why
			// isShowing is checked first.
			if (dialog.isShowing())
				dialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					PrincipalActivity.this);
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage(result.Message);

			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			builder.show();

		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Enviando comando...");
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (!isCancelled())
						cancel(false);
				}
			});
			dialog.show();
		}

	}

	/**
	 * A plain holder that carries the outcome from doInBackground to onPostExecute. Status starts
	 * at 0 and Message starts empty.
	 */
	private class ResultComando {
		public int Status = 0;
		public String Message = "";
	}

}
