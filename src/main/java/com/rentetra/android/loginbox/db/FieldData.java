package com.rentetra.android.loginbox.db;

/**
 * One credential of a taplet: the field's key and its recorded value, and whether it is a password.
 */
public class FieldData {

	/**
	 * Package-private, so classes in this package can set it directly as well as through setKey.
	 */
	String key;
	private String value;
	/**
	 * False until setPassword is called; the constructor never sets it.
	 */
	private boolean password;

	public FieldData(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}
}
