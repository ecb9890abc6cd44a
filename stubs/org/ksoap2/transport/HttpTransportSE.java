/*
 * Posts the envelope over HTTP and stores the text of the reply's first result element in it.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for ksoap2's HTTP transport: posts a SOAP 1.2 envelope to the service's URL and reads the
 * reply. A SOAP fault or a failed post throws with its reason.
 */
public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		// Always SOAP 1.2, unlike ksoap2, which follows the envelope's version.
		String ns = SoapEnvelope.ENV12;
		byte[] request = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ns
				+ "\"><soap:Body>" + env.body() + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(request);
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		if (in == null) throw new IOException("HTTP " + status);
		byte[] reply;
		try (InputStream body = in) {
			reply = body.readAllBytes();
		}

		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply))
					.getElementsByTagNameNS(ns, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("HTTP " + status + ": not a SOAP reply");
		}
		if (body == null) throw new IOException("HTTP " + status + ": not a SOAP reply");
		Element response = firstElement(body);
		if (response != null && "Fault".equals(response.getLocalName())) {
			Node reason = response.getElementsByTagNameNS(ns, "Text").item(0);
			// A fault throws a plain IOException with its reason, unlike ksoap2, which throws a
			// SoapFault.
			throw new IOException(reason != null ? reason.getTextContent() : "SOAP fault");
		}
		Element result = response == null ? null : firstElement(response);
		env.setResponse(result == null ? "" : result.getTextContent());
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}
}
