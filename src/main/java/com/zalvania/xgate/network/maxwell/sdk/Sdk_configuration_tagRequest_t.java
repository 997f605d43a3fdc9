/*
 * Builds a request naming one tag plus an array of Sdk_generic_option_t options, exposed to ksoap2
 * as property 0 tag and property 1 options. getProperty and getPropertyInfo cover both indices.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_tagRequest_t extends SoapObject {
	private String tag;
	private Sdk_generic_option_t[] options;

	public Sdk_configuration_tagRequest_t() {
		super("", "");
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag(String val) {
		return tag;
	}

	public void setOptions(Sdk_generic_option_t[] options) {
		this.options = options;
	}

	public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t[] val) {
		return options;
	}

	@Override
	public int getPropertyCount() {
		// Two properties are reported, but setProperty handles only index 0. Options change only
		// through setOptions.
		return 2;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return tag;
		case 1:
			return options;
		}
		// Indices other than 0 and 1 return null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// A non-String value throws ClassCastException; null is stored as null.
			tag = (String) obj;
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
			// The options array gets a name only; info.type is not assigned here.
			info.name = "options";
		}
		}
	}
}
