/*
 * Sends SOAP 1.1 requests to one web-service endpoint and returns each reply as text. Each of the
 * three public request methods builds a named operation with its parameters, optionally adds a key
 * read from default shared preferences, and hands it to call. call checks for an active network,
 * appends the device identifier as "imei", posts the envelope and unwraps the primitive reply. The
 * constructor makes one envelope and one transport, and every request reuses them.
 */
package com.welrovo.appvisionxp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapWS {
	private final String SOAP_ACTION = "http://soap.example/ws";
	private final String NAMESPACE = "http://soap.example/ws";
	/**
	 * The "appvisionxp.url" system property can replace the endpoint. It is read once per
	 * instance, when this field is initialised, so a later change affects only new instances.
	 */
	private final String URL = System.getProperty("appvisionxp.url", "https://api.example/ws/endpoint.php");
	private final String LOGIN_METHOD_NAME = "Logar";
	private final String COMANDO_METHOD_NAME = "EnviarComando";
	private final String LISTA_VEICULOS_METHOD_NAME = "ListaVeiculos";
	private HttpTransportSE httpTransportSE;
	private SoapSerializationEnvelope soapSerializationEnvelope;
	private Context context;

	/**
	 * True only when there is an active network that reports itself connected;
	 * getActiveNetworkInfo returns null when no default network exists.
	 */
	private boolean isConnected(Context context){
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Texts for three of the four exception types that the request methods declare;
	 * InternetConnectionException has none here.
	 */
	public static final String MSG_HttpResponseException = "Serviço indisponível (HR).";
	public static final String MSG_IOException = "Serviço indisponível.";
	public static final String MSG_XmlPullParserException = "Não foi possível interpretar a resposta do servidor.";

	public SoapWS(Context context) {
		super();

		this.context = context;

		soapSerializationEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		httpTransportSE = new HttpTransportSE(URL);
	}

	/**
	 * When offline this fails with InternetConnectionException before any request is sent. The
	 * passed object is changed: "imei" is added after the caller's own properties. The reply must
	 * be a single primitive value, and its text is returned.
	 */
	public String call(SoapObject method) throws HttpResponseException,
			IOException, XmlPullParserException, InternetConnectionException {
		
		if(!isConnected(this.context))
			throw new InternetConnectionException();
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		method.addProperty("imei", telephonyManager.getDeviceId());
		
		// The shared envelope's outgoing body is replaced on each call, so an earlier request
		// leaves nothing behind in it.
		soapSerializationEnvelope.setOutputSoapObject(method);
		httpTransportSE.call(SOAP_ACTION, soapSerializationEnvelope);
		SoapPrimitive soapPrimitive = (SoapPrimitive) soapSerializationEnvelope
				.getResponse();

		return soapPrimitive.toString();
	}

	public String Login(String login, String senha)
			throws HttpResponseException, IOException,
			XmlPullParserException, InternetConnectionException {

		// Parameters go out in the order login, senha, imei.
		SoapObject rpc = new SoapObject(NAMESPACE, LOGIN_METHOD_NAME);
		rpc.addProperty("login", login);
		rpc.addProperty("senha", senha);
		return call(rpc);
	}
	
	public String EnviaComando(Integer id, String placa, String comando)
			throws HttpResponseException, IOException,
			XmlPullParserException, InternetConnectionException {

		// Parameters go out as chave (only when a non-empty one is stored), placa, comando,
		// id_veiculo, imei.
		SoapObject rpc = new SoapObject(NAMESPACE, COMANDO_METHOD_NAME);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Se existir chave é importante envia-la
		String key = pref.getString(LoginActivity.KEY_LOGIN, "");
		if (!key.isEmpty())
			rpc.addProperty("chave", key);
		
		rpc.addProperty("placa", placa);
		rpc.addProperty("comando", comando);
		rpc.addProperty("id_veiculo", id);
		
		return call(rpc);
	}
	
	public String ListaVeiculos()
			throws HttpResponseException, IOException,
			XmlPullParserException, InternetConnectionException {

		// Sends no parameters of its own, only the optional chave followed by imei.
		SoapObject rpc = new SoapObject(NAMESPACE, LISTA_VEICULOS_METHOD_NAME);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Se existir chave é importante envia-la
		String key = pref.getString(LoginActivity.KEY_LOGIN, "");
		if (!key.isEmpty())
			rpc.addProperty("chave", key);
		
		return call(rpc);
	}
}
