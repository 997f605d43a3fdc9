/*
 * Holds one per-tag outcome as ksoap2 properties: 0 tag, 1 error code, 2 message. It is the
 * element type of the setResults array in Sdk_configuration_setSettings_response_t.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_set_Result_t extends SoapObject {
	private String tag;
	private int error;
	private String message;

	public Sdk_configuration_set_Result_t() {
		super("", "");
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag(String val) {
		return tag;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getError(int val) {
		return error;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage(String val) {
		return message;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return tag;
		case 1:
			// The int is boxed so the serializer receives an Object.
			return new Integer(error);
		case 2:
			return message;
		}
		// Out-of-range indices return null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			tag = (String) obj;
			break;
		case 1:
			// Accepts any value whose toString is a decimal integer, so "-1" gives -1; null throws
			// NullPointerException and other text throws NumberFormatException.
			error = Integer.parseInt(obj.toString());
			break;
		case 2:
			message = (String) obj;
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
			info.name = "error";
			// Declares the element type as Integer, matching the boxed value getProperty returns
			// for this index.
			info.type = Integer.class;
			break;
		}
		case 2: {
			info.name = "message";
			info.type = String.class;
			break;
		}
		}
	}
}
