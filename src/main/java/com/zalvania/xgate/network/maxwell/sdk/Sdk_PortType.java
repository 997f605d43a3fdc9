/*
 * Asks the SDK for its version with an empty getVersion request and reads the reply's version
 * element into a one-property bean. Configuration must be set first.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import org.ksoap2.serialization.SoapObject;

/**
 * Calls on the SDK at Configuration.getWsUrl().
 */
public class Sdk_PortType {
	public String getVersion() throws MaxwellException {
		SoapObject reply = new SoapObject("", "").addProperty("version", null);
		new MaxwellSoapClient(Configuration.getWsUrl()).call(new SoapObject(MaxwellSoapClient.NAMESPACE, "getVersion"), reply);
		return (String) reply.getProperty(0);
	}
}
