package com.wellanix.libs.appmonster;

/**
 * Interface with names, which using for JSON-objects
 */
public interface IJSONUser {
	/**
	 * Defines name of package of json-object
	 */
	public static final String PARAM_PACKAGE_NAME = "PARAM_PACKAGE_NAME";
	/**
	 * Defines version name of package of json-object
	 */
	public static final String PARAM_APP_VERSION = "PARAM_APP_VERSION";
	/**
	 * Defines version code of package of json-object
	 */
	public static final String PARAM_APP_VER_CODE = "PARAM_APP_VER_CODE";
	/**
	 * Defines module name (human name) of package of json-object
	 */
	public static final String PARAM_APP_LABEL = "PARAM_APP_LABEL";
	/**
	 * Defines URL of package of json-object
	 */
	public static final String PARAM_URL = "PARAM_URL";
	/**
	 * Defines size of package of json-object
	 */
	public static final String PARAM_SIZE = "PARAM_SIZE";
	/**
	 * Key for the date of the json-object. Every key's string equals its constant name, so editing
	 * a string changes the key that is written and read.
	 */
	public static final String PARAM_DATE = "PARAM_DATE";
	/**
	 * If package can be installed only from market
	 */
	public static final String PARAM_ONLY_MARKET = "PARAM_ONLY_MARKET";

}
