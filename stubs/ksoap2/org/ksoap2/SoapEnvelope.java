/*
 * Stand-in for ksoap2-android's SoapEnvelope, which no registry serves: a small SOAP 1.1 client
 * written for SoapWS, with only the members it calls.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract, with stream methods; ksoap2's class is concrete and uses XmlPullParser and
 * XmlSerializer.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Writes the request envelope. */
	public abstract void write(OutputStream out) throws IOException;

	/** Reads the reply envelope; anything but a SOAP envelope is an XmlPullParserException. */
	public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
