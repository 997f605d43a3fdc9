/*
 * Holds the reply to a login request: a numeric error, its message and one user record, mapped to
 * ksoap2 serialization by index 0 to 2. Its layout matches the list reply, except that index 2
 * holds a single Sdk_user_t whose type is declared in getPropertyInfo.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_requstLogin_response_t extends SoapObject {

	private int error;
	private String errorMessage;
	private Sdk_user_t user;

	public Sdk_user_requstLogin_response_t() {
		super("", "");
	}

	public void setError(int error) {
		this.error = error;
	}
	/**
	 * The argument is ignored and the stored code is returned.
	 */
	public int getError(int error) { 
		return this.error; 
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorMessage(String errorMessage) { 
		return this.errorMessage; 
	}

	public void setUser(Sdk_user_t user) {
		this.user = user;
	}
	public Sdk_user_t getUser(Sdk_user_t user) { 
		return this.user; 
	}

	public int getPropertyCount() {
		return 3;
	}
	/**
	 * Index 2 returns the nested record itself, or null if none was set; indices outside 0 to 2
	 * also give null.
	 */
	public Object getProperty(int __index) {
		switch (__index) {
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
		case 2:
			return user;
		default:
			return null;
		}
	}
	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			// The value's string form is parsed, so "3" becomes 3, while null or non-numeric text
			// throws.
			this.error = Integer.parseInt(__obj.toString());
			break;
		case 1:
			this.errorMessage = (java.lang.String) __obj;
			break;
		case 2:
			// A null value is stored as is, but an object of any other class throws
			// ClassCastException.
			this.user = (com.zalvania.xgate.network.maxwell.sdk.Sdk_user_t) __obj;
			break;
		default:
			break;
		}
	}
	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int __index, Hashtable __table, PropertyInfo __info) {
		switch (__index) {
		case 0:
			__info.name = "error";
			__info.type = Integer.class;
			break;
		case 1:
			__info.name = "errorMessage";
			__info.type = String.class;
			break;
		case 2:
			__info.name = "user";
			__info.type = Sdk_user_t.class;
			break;
		default:
			break;
		}
	}
}
