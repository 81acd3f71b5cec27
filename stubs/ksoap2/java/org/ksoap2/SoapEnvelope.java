// Stand-in for ksoap2's SoapEnvelope (no registry serves ksoap2): only the members the SDK uses.
package org.ksoap2;

public class SoapEnvelope {
	/** SOAP 1.1, the only version this stand-in speaks. */
	public static final int VER11 = 110;

	public final int version;
	/** The request body (a SoapObject). */
	public Object bodyOut;
	/** The reply body: a SoapObject, or a SoapFault when the server answered with a fault. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
