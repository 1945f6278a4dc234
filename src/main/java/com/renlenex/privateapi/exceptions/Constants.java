/*
 * Holds shared string constants: two server addresses, a token name, and a group of key names
 * whose values match their constant names.
 */
package com.renlenex.privateapi.exceptions;

public class Constants {
	public static final String CRASH_LOGGING_URL = "https://crash-reports.example/crash";
	public static final String SECURITY_TOKEN = "SECURITY_TOKEN";
	public static final String SECURITY_TOKEN_PARAM = "";
	public static final String SERVER_URL = "http://exceptions.example/services/exception.php";

	/**
	 * Each key's text is spelled exactly like its constant, so renaming the text changes whatever
	 * code reads or writes that key.
	 */
	public static final String ANDROID_VERSION = "ANDROID_VERSION";
	public static final String APPLICATION_PACKAGE = "APPLICATION_PACKAGE";
	public static final String APPLICATION_VERSION = "APPLICATION_VERSION";
	public static final String PHONE_MODEL = "PHONE_MODEL";
	public static final String EXCEPTION = "EXCEPTION";
	public static final String APPLICATION_STACKTRACE = "APPLICATION_STACKTRACE";
	public static final String ADDITIONAL_DATA = "ADDITIONAL_DATA";
}
