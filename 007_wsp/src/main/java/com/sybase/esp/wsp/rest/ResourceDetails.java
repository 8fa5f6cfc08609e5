/*
 * Value holder for one plug-in resource entry: jar base name, resource name and implementing class
 * name.
 */
package com.sybase.esp.wsp.rest;

public class ResourceDetails {

	String jar;
	String name;
	String className;
	

	public ResourceDetails(String jar, String name, String className) {
		this.jar = jar;
		this.name = name;
		this.className = className;
	}
}
