/*
 * Shared string keys, file suffixes and two enums used across the REST resources.
 * ProjectConnection matches the StreamAction names against a request's action string, and uses the
 * OBJECT_TYPE names as type labels in its illegal-input messages.
 */
package com.sybase.esp.wsp.rest.resource.common;

public class Constants {
	public static String PROJECT = "project";
	public static String STREAM = "stream";
	public static String ACTION = "action";
	public static String WORKSPACE = "workspace";
	public static String RESOURCE_NAME = "resourceName";

	public static final String CONNECTION_DETAILS = "connectionDetails";
	public static final String AUTHENTICATION = "authentication";
	public static final String CONTENT = "content";
	public static final String PROJECT_RESOURCE_STRING = "project";
	public static final String PROJECTS_RESOURCE_STRING = "projects";
	public static final String CCL_CONTENT_STRING = "cclContent";
	public static final String CCX_CONTENT_STRING = "ccxContent";
	public static final String CCR_CONTENT_STRING = "ccrContent";
	public static final String ADDITIONAL_CONTENT_STRING = "additionalCclContent";
	public static final String DEFAULT_CLUSTER = "defaultCluster";

	public static final String CREDENTIALS = "credentials";

	public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";

	public static final String CCL_SUFFIX = ".ccl";
	public static final String CCX_SUFFIX = ".ccx";
	public static final String CCR_SUFFIX = ".xml";
	
	public static final String LOG_SUFFIX = ".log";
	
	public static final String TEMP_DIR = "temp";
	
	/**
	 * ProjectConnection.setActionToRow maps insert, update, upsert and remove to SDK row
	 * operations. get matches none of its branches, so the row gets no operation set. Matching is
	 * by exact, case-sensitive name.
	 */
	public static enum StreamAction {
		insert, update, upsert, remove, get
	};

	public static enum OBJECT_TYPE {
		Integer, Boolean, Long, Double, Timestamp, Date, Bigdatetime, Interval, Binary, Money
	};

}
