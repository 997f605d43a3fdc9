/*
 * Carries an error code, an error message and an array of Sdk_messages_incomming_t as ksoap2
 * properties 0 error, 1 errorMessage and 2 messages. The typed setters and getters and the
 * index-based overrides share those three fields, so changing the index order means changing all
 * three switches together.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_retrieve_response_t extends SoapObject {

	private int error;
	private String errorMessage;
	private Sdk_messages_incomming_t[] messages;

	public Sdk_messages_retrieve_response_t() {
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

	public void setMessages(Sdk_messages_incomming_t[] messages) {
		this.messages = messages;
	}

	/**
	 * Returns the stored array reference; the argument is unused.
	 */
	public Sdk_messages_incomming_t[] getMessages(Sdk_messages_incomming_t[] val) {
		return messages;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			// Boxes the int so it fits the Object return type.
			return new Integer(error);
		case 1:
			return errorMessage;
		case 2:
			return messages;
		}
		// Indices outside 0 to 2 return null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// Parses the value's text, so "-2" gives -2; null throws NullPointerException and
			// non-numeric text throws NumberFormatException.
			error = Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage = (String) obj;
			break;
		case 2:
			// Requires a Sdk_messages_incomming_t array; other types throw ClassCastException.
			messages = (Sdk_messages_incomming_t[]) obj;
			break;
		}
	}

	/**
	 * The table argument isn't read, and an index outside 0 to 2 leaves info unchanged.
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
		case 2:
			// array property: only the name is set, no type
			info.name = "messages";
			break;
		}
	}
}
