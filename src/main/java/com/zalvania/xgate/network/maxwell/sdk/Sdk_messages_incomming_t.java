/*
 * Holds three strings, from, message and transportType, at ksoap2 indices 0 to 2. Instances are
 * the elements of the messages array in Sdk_messages_retrieve_response_t. The index switches and
 * the typed accessors share the same fields.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_incomming_t extends SoapObject {

	private String from;
	private String message;
	private String transportType;

	public Sdk_messages_incomming_t() {
		super("", "");
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Returns the from field; the argument has no effect.
	 */
	public String getFrom(String val) {
		return from;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage(String val) {
		return message;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	public String getTransportType(String val) {
		return transportType;
	}

	@Override
	public int getPropertyCount() {
		// Three properties; the count bounds the indices the serializer will ask for.
		return 3;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return from;
		case 1:
			return message;
		case 2:
			return transportType;
		}
		// An unknown index returns null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// Each case casts directly, so a non-String value throws ClassCastException.
			from = (String) obj;
			break;
		case 1:
			message = (String) obj;
			break;
		case 2:
			transportType = (String) obj;
			break;
		}
	}

	/**
	 * Sets the element name and String type for indices 0 to 2. The table argument is not read,
	 * and other indices leave info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0: {
			info.name = "from";
			info.type = String.class;
			break;
		}
		case 1: {
			info.name = "message";
			info.type = String.class;			
			break;
		}
		case 2: {
			info.name = "transportType";
			info.type = String.class;
			break;
		}
		}
	}
}
