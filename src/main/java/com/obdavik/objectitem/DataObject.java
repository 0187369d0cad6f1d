package com.obdavik.objectitem;

/**
 * One named parameter of a web service call (see WebService.invokeOzService).
 */
public class DataObject {
	/**
	 * Name and value are fixed at construction.
	 */
	private String name;
	private String value;

	public DataObject(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
