/*
 * Overrides SoapObject's property access with two fixed String slots. This lets
 * MaxwellSoapClient.fill copy the "tag" and "value" elements by name and lets getAllStatus read
 * them back by index.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One status entry of a status query: its tag and value, at indexes 0 and 1.
 */
public final class Sdk_status_t extends SoapObject {
	private String tag;
	private String value;

	public Sdk_status_t() {
		super("", "");
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public Object getProperty(int index) {
		// Any index other than 0 maps to value, and setProperty below does the same.
		return index == 0 ? tag : value;
	}

	@Override
	public void setProperty(int index, Object obj) {
		if (index == 0) {
			tag = (String) obj;
		} else {
			value = (String) obj;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		info.name = index == 0 ? "tag" : "value";
		info.type = String.class;
	}
}
