/*
 * Carries an error code, an error message and an array of Sdk_contact_t records as ksoap2
 * properties 0, 1 and 2. The typed accessors and the index-based overrides read and write the same
 * three fields, so a value set one way is seen the other way.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_contacts_getList_Response_t extends SoapObject {
	private int error;
	private String errorMessage;
	private Sdk_contact_t[] contacts;
	
	public Sdk_contacts_getList_Response_t() {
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
	
	public void setContacts(Sdk_contact_t[] contacts) {
		this.contacts = contacts;
	}
	
	/**
	 * Returns the stored array reference itself; the argument is ignored.
	 */
	public Sdk_contact_t[] getContacts(Sdk_contact_t[] val) {
		return contacts;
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
			return contacts;
		}
		// null for any index outside 0 to 2.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// Parses the value's text, so "3" or Integer 3 both give 3; null or non-numeric input
			// throws.
			error = Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage = (String)obj;
			break;
		case 2:
			// Needs an Sdk_contact_t array; other types throw ClassCastException.
			contacts = (Sdk_contact_t[])obj;
			break;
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
			// Only the name is given for the contacts array; the type stays as info already held
			// it.
			info.name = "contacts";
			break;
		}
	}
}
