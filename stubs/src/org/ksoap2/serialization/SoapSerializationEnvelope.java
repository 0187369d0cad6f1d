/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by any
 * registry): writes the SOAP 1.1 request for a SoapObject and reads the <method>Result of the reply.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** true: the parameters are in the method's namespace, as .NET services expect */
	public boolean dotNet;

	private SoapObject bodyOut;
	private SoapPrimitive response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	/** The reply's result value, or null if the reply had none. */
	public Object getResponse() {
		return response;
	}

	@Override
	public byte[] write() {
		// The method carries the default namespace, so the parameters take it too (dotNet, as WebService sets)
		String tag = bodyOut.name;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI).append("\">");
		xml.append("<soap:Body><").append(tag).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
		for (PropertyInfo p : bodyOut.properties) {
			if (p.value == null) {
				xml.append('<').append(p.name).append(" xsi:nil=\"true\"/>");
			} else {
				xml.append('<').append(p.name).append('>').append(escape(p.value.toString())).append("</").append(p.name).append('>');
			}
		}
		xml.append("</").append(tag).append("></soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void parse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
		// Body > <method>Response (or Fault) > <method>Result
		Element reply = firstElement(doc.getElementsByTagNameNS(ENV, "Body").item(0));
		if (ENV.equals(reply.getNamespaceURI()) && "Fault".equals(reply.getLocalName())) {
			// A fault throws IOException here; real ksoap2 keeps it and getResponse() throws
			// SoapFault.
			throw new IOException("SOAP fault: " + reply.getTextContent().trim());
		}
		Element result = firstElement(reply);
		// Always kept as text; real ksoap2 gives a SoapObject for a nested result.
		response = result == null ? null : new SoapPrimitive(result.getTextContent());
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
