// Stand-in for ksoap2's SoapSerializationEnvelope (no registry serves ksoap2): only the members
// the SDK uses.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** true writes the parameters in the method's namespace, false leaves them unqualified. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
