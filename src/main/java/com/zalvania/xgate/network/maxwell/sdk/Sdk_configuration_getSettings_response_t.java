/*
 * Carries the reply to a get-settings call as three indexed properties: an integer error code, an
 * error message and an array of Sdk_configuration_t entries. The ksoap2 serializer works with the
 * object through the four overridden methods. Those methods must agree on the index order 0 error,
 * 1 errorMessage, 2 configurations. The typed setters and getters touch the same fields directly,
 * so a value set one way is seen the other way.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_getSettings_response_t extends SoapObject {
	private int error;
	private String errorMessage;
	private Sdk_configuration_t[] configurations;

	public Sdk_configuration_getSettings_response_t() {
		super("", "");
	}

	public void setError(int error) {
		this.error = error;
	}

	/**
	 * The argument is ignored; the stored field is returned as is.
	 */
	public int getError(int val) {
		return error;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage(String val) {
		return errorMessage;
	}

	public void setConfigurations(Sdk_configuration_t[] configurations) {
		this.configurations = configurations;
	}

	public Sdk_configuration_t[] getConfigurations(Sdk_configuration_t[] val) {
		return configurations;
	}

	@Override
	public int getPropertyCount() {
		// Must match the number of cases handled below, since the count bounds the indices the
		// serializer asks for.
		return 3;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
		case 2:
			return configurations;
		}
		// Indices outside 0 to 2 give null rather than throwing.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// The value is turned to text and parsed, so a String "12" and an Integer 12 both
			// store 12; null throws NullPointerException and non-numeric text throws
			// NumberFormatException.
			error = Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage = (String) obj;
			break;
		case 2:
			// Throws ClassCastException unless the value is really a Sdk_configuration_t array;
			// null is stored as null.
			configurations = (Sdk_configuration_t[]) obj;
			break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0: {
			info.name = "error";
			info.type = Integer.class;
			break;
		}
		case 1: {
			info.name = "errorMessage";
			info.type = String.class;
			break;
		}
		case 2: {
			// array property: only the name is set, no type
			info.name = "configurations";
			break;
		}
		}
	}
}
