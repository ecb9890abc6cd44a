package org.ksoap2;

/**
 * Stand-in for the ksoap2 library (not served by any registry here): the SOAP envelope, with
 * only what the app calls. It holds the request and the reply of one call.
 */
public class SoapEnvelope {
	/**
	 * The constructor ignores its version here; ksoap2's keeps it and sets its namespaces from it.
	 */
	public static final int VER12 = 120;
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	protected Object bodyOut;
	protected Object bodyIn;

	/** Only SOAP 1.2 (VER12) is written, the version the app asks for. */
	public SoapEnvelope(int version) {
	}
}
