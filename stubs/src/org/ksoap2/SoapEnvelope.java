/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (not served by any registry): the SOAP 1.1
 * version constant and the two steps a transport needs, writing the request and reading the reply.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapEnvelope(int version) {
	}

	/** The request envelope as UTF-8 XML. */
	public abstract byte[] write();

	/** Reads the reply envelope; throws on a SOAP fault. */
	public abstract void parse(InputStream in) throws IOException;
}
