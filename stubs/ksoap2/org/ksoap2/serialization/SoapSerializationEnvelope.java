/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the SOAP 1.1 request (the method
 * element in its namespace, each property a child element) and reads the reply's single value.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private SoapObject request;
	private SoapPrimitive response;

	/**
	 * Ignores the version here; ksoap2 keeps it and chooses the envelope namespaces from it.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		request = (SoapObject) soapObject;
	}

	/**
	 * Null until parse, else a SoapPrimitive; ksoap2 may also return a SoapObject or throw a
	 * SoapFault.
	 */
	public Object getResponse() {
		return response;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(out, "UTF-8");
		xml.startDocument("UTF-8", null);
		xml.setPrefix("soap", ENV);
		xml.setPrefix("n", request.namespace);
		xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(request.namespace, request.name);
		for (Map.Entry<String, Object> property : request.properties.entrySet()) {
			xml.startTag("", property.getKey());
			if (property.getValue() != null)
				xml.text(property.getValue().toString());
			xml.endTag("", property.getKey());
		}
		xml.endTag(request.namespace, request.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
		xml.endDocument();
	}

	@Override
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag(); // the method's response element
		parser.nextTag(); // its single value
		response = new SoapPrimitive(parser.nextText());
	}
}
