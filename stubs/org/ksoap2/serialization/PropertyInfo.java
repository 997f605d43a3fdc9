// Stands in for ksoap2's PropertyInfo (not served): the name and type of one property of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object type;
}
