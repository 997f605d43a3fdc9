/*
 * Holds the reply to a message-send call: an integer error code, an error text and an unsigned
 * 64-bit reference ID, exposed to ksoap2 by index. getPropertyCount, getProperty, setProperty and
 * getPropertyInfo share one index order (0 error, 1 errorMessage, 2 referenceID), so adding or
 * reordering a field means changing all four together.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.apache.axis.types.UnsignedLong;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_send_response_t extends SoapObject {
    private int error;
    private String errorMessage;
    /**
     * Axis UnsignedLong, so values above Long.MAX_VALUE are kept without going negative.
     */
    private UnsignedLong referenceID;

    public Sdk_messages_send_response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * The argument is ignored and the stored field is returned; every getter in this class works
     * this way.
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

    public void setReferenceID(UnsignedLong referenceID) {
        this.referenceID = referenceID;
    }

    public UnsignedLong getReferenceID(UnsignedLong referenceID) {
        return this.referenceID;
    }

    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // Boxed because the property interface returns Object; an index outside 0 to 2
                // falls through to null.
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return referenceID;
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Parsing toString() accepts a boxed number or text alike, so "7" gives 7;
                // non-numeric text throws NumberFormatException and null throws
                // NullPointerException.
                error = Integer.parseInt(__obj.toString());
                break;
            case 1:
                errorMessage = (String) __obj;
                break;
            case 2:
                // Plain cast, so a value of any other type throws ClassCastException.
                referenceID = (UnsignedLong) __obj;
                break;
        }
    }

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
                __info.name = "referenceID";
                __info.type = UnsignedLong.class;
                break;
        }
    }
}
