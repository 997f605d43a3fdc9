/*
 * Carries the reply to a set-settings call: an integer error code, an error message and an array
 * of Sdk_configuration_set_Result_t entries. getProperty, setProperty and getPropertyInfo share
 * the index order 0 error, 1 errorMessage, 2 setResults. Every setProperty call also prints a
 * stack trace and writes a log line before it stores the value.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import android.util.Log;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_setSettings_response_t extends SoapObject {
	private int error;
	private String errorMessage;
	private Sdk_configuration_set_Result_t[] setResults;

	public Sdk_configuration_setSettings_response_t() {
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

	public void setSetResults(Sdk_configuration_set_Result_t[] setResults) {
		this.setResults = setResults;
	}

	public Sdk_configuration_set_Result_t[] getSetResults(Sdk_configuration_set_Result_t[] val) {
		return setResults;
	}

	@Override
	public int getPropertyCount() {
		// Three indices, 0 to 2, matching the cases in the three switches.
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
			return setResults;
		}
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		// Prints the current thread's stack trace to standard error on every call, then logs the
		// index and value under the tag "SOAP" through Android Log.d.
		Thread.dumpStack();
		Log.d("SOAP", "setProperty index=" + index + " obj=" + obj);
		switch (index) {
		case 0:
			// Parses the value's text form, so "7" and Integer 7 both store 7; null or non-numeric
			// input throws.
			error = Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage = (String) obj;
			break;
		case 2:
			// Requires an actual Sdk_configuration_set_Result_t array; any other type throws
			// ClassCastException.
			setResults = (Sdk_configuration_set_Result_t[]) obj;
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
			// Only the element name is given for the array, so info.type keeps whatever value it
			// already held.
			info.name = "setResults";
		}
		}
	}
}
