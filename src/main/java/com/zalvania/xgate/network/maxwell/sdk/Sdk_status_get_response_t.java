/*
 * Carries the reply to a status query: an error code, an error text and an array of Sdk_status_t
 * entries. The array is read and written through setStatus and getStatus. The ksoap2 property
 * methods report three properties, in the order 0 error, 1 errorMessage, 2 status.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_status_get_response_t extends SoapObject {
    /**
     * Array of Sdk_status_t entries, held by reference.
     */
    private Sdk_status_t[] status;
    private int error;
    private String errorMessage;

    public Sdk_status_get_response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * The argument is ignored and the stored field is returned, as for every getter in this class.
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

    public void setStatus(Sdk_status_t[] status) {
        this.status = status;
    }

    public Sdk_status_t[] getStatus(Sdk_status_t[] status) {
        return this.status;
    }

    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // Boxed for the Object return; an index outside 0 to 2 yields null.
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return null;
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Works for a boxed number or numeric text, so "1" gives 1; non-numeric text
                // throws NumberFormatException.
                error = Integer.parseInt(__obj.toString());
                break;
            case 1:
                // Cast, so a value that is not a String throws ClassCastException.
                errorMessage = (String) __obj;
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
                // Index 2 gets only an element name; no type is assigned here.
                __info.name = "status";
                break;
        }
    }
}
