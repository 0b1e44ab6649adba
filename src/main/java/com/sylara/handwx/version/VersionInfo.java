/*
 * Carries the result of the version check: the version code to compare, a message, and the update
 * link split into scheme, authority and path. The inherited map holds the link's query parameters,
 * so put and get read them by name.
 */
package com.sylara.handwx.version;

import java.util.HashMap;

/**
 * The server's latest version and where to get it. The map holds the update link's query
 * parameters, name to value.
 */
public class VersionInfo extends HashMap<String, String> {
	/**
	 * Is 0 until setVersionCode is called, for example with 7 from a versionCode element.
	 */
	int versionCode;
	String versionName;
	String message;
	String scheme;
	String authority;
	String path;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
