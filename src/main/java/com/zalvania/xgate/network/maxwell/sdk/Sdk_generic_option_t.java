/*
 * Represents one option as three strings, name, value and dataType, at ksoap2 indices 0, 1 and 2.
 * The value is held as text whatever dataType says; nothing here converts it. Instances fill the
 * options array of Sdk_configuration_tagRequest_t.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_generic_option_t extends SoapObject {
	private String name;
	private String value;
	private String dataType;

	public Sdk_generic_option_t() {
		super("", "");
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name field; the argument is ignored.
	 */
	public String getName(String val) {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue(String val) {
		return value;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType(String val) {
		return dataType;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return name;
		case 1:
			return value;
		case 2:
			return dataType;
		}
		// Any index outside 0 to 2 gives null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// A non-String value throws ClassCastException; null is kept.
			name = (String) obj;
			break;
		case 1:
			value = (String) obj;
			break;
		case 2:
			dataType = (String) obj;
			break;
		}
	}

	/**
	 * Each index gets its element name and String type. The table argument is unused, and an
	 * unknown index leaves info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0: {
			info.name = "name";
			info.type = String.class;
			break;
		}
		case 1: {
			info.name = "value";
			info.type = String.class;
			break;
		}
		case 2: {
			info.name = "dataType";
			info.type = String.class;
			break;
		}
		}
	}
}
