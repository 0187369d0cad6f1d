/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo (not served by any registry):
 * one named parameter of a SOAP call.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** Every value is sent as its text, so the type changes nothing. */
	public void setType(Object type) {
	}
}
