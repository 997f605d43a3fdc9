package com.zalvania.xgate.network.maxwell.sdk;

import org.ksoap2.serialization.SoapObject;

/**
 * One entry of a contact list reply; nothing reads its fields yet.
 */
public final class Sdk_contact_t extends SoapObject {
	public Sdk_contact_t() {
		super("", "");
	}
}
