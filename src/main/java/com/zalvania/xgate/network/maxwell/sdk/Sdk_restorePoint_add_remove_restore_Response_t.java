/*
 * Holds the reply to a restore-point add, remove or restore call, which carries only an error code
 * and an error text. Index 0 is error and index 1 is errorMessage in all four property methods,
 * matching the count of 2.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_add_remove_restore_Response_t extends SoapObject {
    private int error;
    private String errorMessage;

    public Sdk_restorePoint_add_remove_restore_Response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * The argument is ignored and the stored field is returned.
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

    public int getPropertyCount() {
        return 2;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // Boxed for the Object return; any index other than 0 or 1 yields null.
                return new Integer(error);
            case 1:
                return errorMessage;
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Accepts a boxed number or numeric text, so "0" gives 0; other text throws
                // NumberFormatException.
                error = Integer.parseInt(__obj.toString());
                break;
            case 1:
                // Cast, so a non-String value throws ClassCastException.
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
        }
    }
}
