/*
 * Describes one user account as thirteen ksoap2 properties numbered 0 to 12: a name, a password, a
 * priority number and ten permission flags. Each index names the same field in getProperty,
 * setProperty and getPropertyInfo, and getPropertyCount must equal the number of cases. Adding a
 * field therefore means adding a case to all three switches and raising the count. Instances
 * travel inside the login and user-list replies.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_t extends SoapObject {

	private String userName;
	private String password;
	private boolean outgoingCall;
	private boolean incomingCall;
	/**
	 * The code places no range check on this value; whatever the setter or parsed text supplies is
	 * stored.
	 */
	private int userPriority;
	private boolean sendSms;
	private boolean receiveSms;
	private boolean dataCall;
	private boolean tracking;
	private boolean emergency;
	private boolean isAdmin;
	private boolean canManageUsers;
	private boolean isSystemUser;

	public Sdk_user_t() {
		super("", "");
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * Like every getter here, the parameter is never read and only the field is returned.
	 */
	public String getUserName(String userName) { 
		return this.userName; 
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword(String password) { 
		return this.password; 
	}

	public void setOutgoingCall(boolean outgoingCall) {
		this.outgoingCall = outgoingCall;
	}
	public boolean getOutgoingCall(boolean outgoingCall) { 
		return this.outgoingCall; 
	}

	public void setIncomingCall(boolean incomingCall) {
		this.incomingCall = incomingCall;
	}
	public boolean getIncomingCall(boolean incomingCall) { 
		return this.incomingCall; 
	}

	public void setUserPriority(int userPriority) {
		this.userPriority = userPriority;
	}
	public int getUserPriority(int userPriority) { 
		return this.userPriority; 
	}

	public void setSendSms(boolean sendSms) {
		this.sendSms = sendSms;
	}
	public boolean getSendSms(boolean sendSms) { 
		return this.sendSms; 
	}

	public void setReceiveSms(boolean receiveSms) {
		this.receiveSms = receiveSms;
	}
	public boolean getReceiveSms(boolean receiveSms) { 
		return this.receiveSms; 
	}

	public void setDataCall(boolean dataCall) {
		this.dataCall = dataCall;
	}
	public boolean getDataCall(boolean dataCall) { 
		return this.dataCall; 
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}
	public boolean getTracking(boolean tracking) { 
		return this.tracking; 
	}

	public void setEmergency(boolean emergency) {
		this.emergency = emergency;
	}
	public boolean getEmergency(boolean emergency) { 
		return this.emergency; 
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	public boolean getIsAdmin(boolean isAdmin) { 
		return this.isAdmin; 
	}

	public void setCanManageUsers(boolean canManageUsers) {
		this.canManageUsers = canManageUsers;
	}
	public boolean getCanManageUsers(boolean canManageUsers) { 
		return this.canManageUsers; 
	}

	public void setIsSystemUser(boolean isSystemUser) {
		this.isSystemUser = isSystemUser;
	}
	public boolean getIsSystemUser(boolean isSystemUser) { 
		return this.isSystemUser; 
	}

	public int getPropertyCount() {
		// This must equal the thirteen cases 0 to 12 in the switches below, because the serializer
		// walks indices up to this count.
		return 13;
	}
	/**
	 * The priority and flags are boxed into new wrapper objects for the serializer. Any index
	 * outside 0 to 12 returns null.
	 */
	public Object getProperty(int __index) {
		switch (__index) {
		case 0:
			return userName;
		case 1:
			return password;
		case 2:
			return new Boolean(outgoingCall);
		case 3:
			return new Boolean(incomingCall);
		case 4:
			return new Integer(userPriority);
		case 5:
			return new Boolean(sendSms);
		case 6:
			return new Boolean(receiveSms);
		case 7:
			return new Boolean(dataCall);
		case 8:
			return new Boolean(tracking);
		case 9:
			return new Boolean(emergency);
		case 10:
			return new Boolean(isAdmin);
		case 11:
			return new Boolean(canManageUsers);
		case 12:
			return new Boolean(isSystemUser);
		default:
			return null;
		}
	}
	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			// Strings are cast directly, so null is kept, but a non-String value throws
			// ClassCastException.
			this.userName = (String) __obj;
			break;
		case 1:
			this.password = (String) __obj;
			break;
		case 2:
			// Flags match only the exact lowercase text "true". For example, "true" or
			// Boolean.TRUE set the flag, while "TRUE", "1" or "false" clear it. A null value
			// throws NullPointerException from toString.
			this.outgoingCall = "true".equals(__obj.toString());
			break;
		case 3:
			this.incomingCall = "true".equals(__obj.toString());
			break;
		case 4:
			// Text such as "5" becomes 5. Non-numeric text such as "high" throws
			// NumberFormatException and leaves the previous priority in place.
			this.userPriority = Integer.parseInt(__obj.toString());
			break;
		case 5:
			this.sendSms = "true".equals(__obj.toString());
			break;
		case 6:
			this.receiveSms = "true".equals(__obj.toString());
			break;
		case 7:
			this.dataCall = "true".equals(__obj.toString());
			break;
		case 8:
			this.tracking = "true".equals(__obj.toString());
			break;
		case 9:
			this.emergency = "true".equals(__obj.toString());
			break;
		case 10:
			this.isAdmin = "true".equals(__obj.toString());
			break;
		case 11:
			this.canManageUsers = "true".equals(__obj.toString());
			break;
		case 12:
			this.isSystemUser = "true".equals(__obj.toString());
			break;
		// Unknown indices are silently ignored, so no field changes.
		default:
			break;
		}
	}
	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int __index, Hashtable __table, PropertyInfo __info) {
		// Gives the element name and Java type for each index. The names are the XML element names
		// written and read for each field, and the types are the wrapper classes used in
		// getProperty.
		switch (__index) {
		case 0:
			__info.name = "userName";
			__info.type = String.class;
			break;
		case 1:
			__info.name = "password";
			__info.type = String.class;
			break;
		case 2:
			__info.name = "outgoingCall";
			__info.type = Boolean.class;
			break;
		case 3:
			__info.name = "incomingCall";
			__info.type = Boolean.class;
			break;
		case 4:
			__info.name = "userPriority";
			__info.type = Integer.class;
			break;
		case 5:
			__info.name = "sendSms";
			__info.type = Boolean.class;
			break;
		case 6:
			__info.name = "receiveSms";
			__info.type = Boolean.class;
			break;
		case 7:
			__info.name = "dataCall";
			__info.type = Boolean.class;
			break;
		case 8:
			__info.name = "tracking";
			__info.type = Boolean.class;
			break;
		case 9:
			__info.name = "emergency";
			__info.type = Boolean.class;
			break;
		case 10:
			__info.name = "isAdmin";
			__info.type = Boolean.class;
			break;
		case 11:
			__info.name = "canManageUsers";
			__info.type = Boolean.class;
			break;
		case 12:
			__info.name = "isSystemUser";
			__info.type = Boolean.class;
			break;
		default:
			break;
		}
	}
}
