package org.ksoap2;

/**
 * Stand-in for the ksoap2 library (not served by any registry here): the SOAP envelope, with
 * only what the app calls. It holds the request and the reply of one call.
 */
public class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	public final int version;
	protected Object bodyOut;
	protected Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
