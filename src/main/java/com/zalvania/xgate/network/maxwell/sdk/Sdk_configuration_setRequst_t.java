/*
 * Holds one tag and value pair, both strings, exposed to ksoap2 as properties 0 and 1 so it can be
 * written out as an element. Both index switches and the names in getPropertyInfo share that
 * order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_setRequst_t extends SoapObject {
	private String tag;
	private String value;

	public Sdk_configuration_setRequst_t() {
		super("", "");
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the stored tag; the argument is not used.
	 */
	public String getTag(String val) {
		return tag;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue(String val) {
		return value;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return tag;
		case 1:
			return value;
		}
		// Any index other than 0 or 1 gives null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// A non-String value throws ClassCastException; null is stored as is.
			tag = (String) obj;
			break;
		case 1:
			value = (String) obj;
			break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0: {
			info.name = "tag";
			info.type = String.class;
			break;
		}
		case 1: {
			info.name = "value";
			info.type = String.class;
			break;
		}
		}
	}
}
