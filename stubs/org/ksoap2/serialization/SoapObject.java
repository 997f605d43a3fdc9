// Stands in for ksoap2's SoapObject (not served): a named element whose properties are written as
// child elements. The Maxwell beans override the property methods; a plain SoapObject keeps the
// properties added to it.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

public class SoapObject {
	protected String name;
	private final ArrayList<Object[]> properties = new ArrayList<Object[]>();

	public SoapObject(String namespace, String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new Object[] { name, value });
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index)[1];
	}

	public void setProperty(int index, Object value) {
		properties.get(index)[1] = value;
	}

	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		info.name = (String) properties.get(index)[0];
		Object value = properties.get(index)[1];
		info.type = value == null ? String.class : value.getClass();
	}
}
