/*
 * Describes one configuration entry as six strings: tag, internal name, data type, value, minimum
 * and maximum. The bounds and the value are all kept as text; nothing here parses value or checks
 * it against minValue and maxValue. The three index-based overrides share the order from 0 tag
 * through 5 maxValue. Reordering one switch without the others would put values under the wrong
 * element names. Instances are the array elements of the get-settings response.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_t extends SoapObject {
	private String tag;
	private String internalName;
	private String dataType;
	private String value;
	private String minValue;
	private String maxValue;

	public Sdk_configuration_t() {
		super("", "");
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the tag field; the argument plays no part.
	 */
	public String getTag(String val) {
		return tag;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getInternalName(String val) {
		return internalName;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType(String val) {
		return dataType;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue(String val) {
		return value;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMinValue(String val) {
		return minValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMaxValue(String val) {
		return maxValue;
	}

	@Override
	public int getPropertyCount() {
		// Six indices, 0 to 5; each must have a case in getProperty, setProperty and
		// getPropertyInfo.
		return 6;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return tag;
		case 1:
			return internalName;
		case 2:
			return dataType;
		case 3:
			return value;
		case 4:
			return minValue;
		case 5:
			return maxValue;
		}
		// Any other index yields null.
		return null;
	}

	@Override
	public void setProperty(int index, Object obj) {
		switch (index) {
		case 0:
			// Each case casts directly, so a non-String value throws ClassCastException and null
			// is kept as null.
			tag = (String) obj;
			break;
		case 1:
			internalName = (String) obj;
			break;
		case 2:
			dataType = (String) obj;
			break;
		case 3:
			value = (String) obj;
			break;
		case 4:
			minValue = (String) obj;
			break;
		case 5:
			maxValue = (String) obj;
			break;
		}
	}

	/**
	 * Fills info with the element name and String type for the index. The table argument is not
	 * read, and an unknown index leaves info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0: {
			info.name = "tag";
			info.type = String.class;
			break;
		}
		case 1: {
			info.name = "internalName";
			info.type = String.class;
			break;
		}
		case 2: {
			info.name = "dataType";
			info.type = String.class;
			break;
		}
		case 3: {
			info.name = "value";
			info.type = String.class;
			break;
		}
		case 4: {
			info.name = "minValue";
			info.type = String.class;
			break;
		}
		case 5: {
			info.name = "maxValue";
			info.type = String.class;
			break;
		}
		}
	}
}
