/*
 * Holds an error code, an error message and a log text as ksoap2 properties 0, 1 and 2. All three
 * properties here get both a name and a type, so the log is handled as a single string.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_diagnose_log_get_Response_t extends SoapObject {
	private int error;
	private String errorMessage;
	private String log;
	
	public Sdk_diagnose_log_get_Response_t() {
		super("", "");
	}
	
	public void setError(int error) {
		this.error = error;
	}
	
	public int getError(int val) {
		return error;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getErrorMessage(String val) {
		return errorMessage;
	}
	
	public void setLog(String log) {
		this.log = log;
	}
	
	/**
	 * Returns the log string; the argument is unused.
	 */
	public String getLog(String val) {
		return log;
	}

	@Override
	public int getPropertyCount() {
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
			return log;
		}
		// Other indices return null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// Parses the value's text form, so "5" gives 5; null or non-numeric text throws.
			error = Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage = (String)obj;
			break;
		case 2:
			// This is the last case, so no break is needed before the switch ends; a non-String
			// value throws ClassCastException.
			log = (String)obj;
		}
	}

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
		case 2:
			info.name = "log";
			info.type = String.class;
			break;
		}
	}
}
