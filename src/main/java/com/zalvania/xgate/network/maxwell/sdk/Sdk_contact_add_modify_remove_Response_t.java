/*
 * Holds an integer error code and an error message as ksoap2 properties 0 and 1, with no other
 * payload. Both the typed accessors and the index-based overrides read and write these two fields.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_contact_add_modify_remove_Response_t extends SoapObject {

	private int error;
	private String errorMessage;

	public Sdk_contact_add_modify_remove_Response_t() {
		super("", "");
	}
	
	public void setError(int error) {
		this.error = error;
	}
	
	/**
	 * The argument is unused; the stored code comes back.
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

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			// Boxes the int so it can be returned as an Object.
			return new Integer(error);
		case 1:
			return errorMessage;
		}
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// Parses the text form of the value, so "0" becomes 0; null throws
			// NullPointerException and non-numeric text throws NumberFormatException.
			error = Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage = (String)obj;
			break;
		}
	}


	/**
	 * Names index 0 error with type Integer and index 1 errorMessage with type String. The table
	 * argument is not consulted, and other indices leave info as it was.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "error";
			info.type = Integer.class;
			break;
		case 1:
			info.name = "errorMessage";
			info.type = String.class;
			break;
		}
	}

}
