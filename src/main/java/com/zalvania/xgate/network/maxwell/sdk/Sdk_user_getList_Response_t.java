/*
 * Holds the reply to a user-list request: a numeric error, its message and an array of user
 * records. These are exposed to ksoap2 serialization by index. The envelope reads getPropertyCount
 * and then calls getPropertyInfo with getProperty or setProperty for each index from 0 to 2, so
 * all three switches must keep the same order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_getList_Response_t extends SoapObject {

	private int error;
	private String errorMessage;
	private Sdk_user_t[] users;

	public Sdk_user_getList_Response_t() {
		super("", "");
	}

	public void setError(int error) {
		this.error = error;
	}
	/**
	 * The argument is not read; the stored value is always returned.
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

	public void setUsers(Sdk_user_t[] users) {
		this.users = users;
	}
	public Sdk_user_t[] getUsers(Sdk_user_t[] users) { 
		return this.users; 
	}

	public int getPropertyCount() {
		return 3;
	}
	/**
	 * The int is boxed so the serializer receives an object, and any index outside 0 to 2 yields
	 * null.
	 */
	public Object getProperty(int __index) {
		switch (__index) {
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
		case 2:
			return users;
		default:
			return null;
		}
	}
	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			// Parsing the text form accepts both a string such as "0" and an Integer; a null value
			// or non-numeric text throws.
			this.error = Integer.parseInt(__obj.toString());
			break;
		case 1:
			this.errorMessage = (java.lang.String) __obj;
			break;
		case 2:
			this.users = (Sdk_user_t[]) __obj;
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
			__info.type = java.lang.Integer.class;
			break;
		case 1:
			__info.name = "errorMessage";
			__info.type = java.lang.String.class;
			break;
		case 2:
			__info.name = "users";
			break;
		default:
			break;
		}
	}
}
