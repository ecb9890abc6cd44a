package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request element and its
 * properties, and hands back the result that the transport read.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** As a .NET service expects: the properties in the request's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() {
		// Never throws here; ksoap2 throws a stored SoapFault.
		return bodyIn;
	}

	public void setResponse(String text) {
		bodyIn = new SoapPrimitive(text);
	}

	/** The request element; a name may end in spaces, which stay inside the tags. */
	public String body() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<");
		xml.append(dotNet ? request.name + " xmlns=\"" : "n0:" + request.name + " xmlns:n0=\"");
		xml.append(escape(request.namespace)).append("\">");
		for (java.util.Map.Entry<String, Object> p : request.properties.entrySet()) {
			xml.append('<').append(p.getKey()).append('>').append(escape(String.valueOf(p.getValue())))
					.append("</").append(p.getKey()).append('>');
		}
		return xml.append(dotNet ? "</" : "</n0:").append(request.name).append('>').toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
