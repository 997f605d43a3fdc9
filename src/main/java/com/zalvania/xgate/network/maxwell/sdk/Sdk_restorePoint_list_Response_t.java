/*
 * Carries the reply to a restore-point listing: an error code, an error text and an array of
 * Sdk_restorePoint_data_t entries. Code reaches the array through setBackupList and getBackupList.
 * The property methods report a count of 3 and use index 0 for error, 1 for errorMessage and 2 for
 * the backupList element name.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_list_Response_t extends SoapObject {
    private int error;
    /**
     * Each element is a Sdk_restorePoint_data_t, which carries its own five properties.
     */
    private Sdk_restorePoint_data_t[] backupList;
    private String errorMessage;

    public Sdk_restorePoint_list_Response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * The argument is ignored and the stored field is returned, as for every getter here.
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

    public void setBackupList(Sdk_restorePoint_data_t[] backupList) {
        this.backupList = backupList;
    }

    /**
     * Returns the stored array itself, so changes to it are seen by this object.
     */
    public Sdk_restorePoint_data_t[] getBackupList(Sdk_restorePoint_data_t[] backupList) {
        return this.backupList;
    }

    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // Boxed for the Object return; any index other than 0 to 2 yields null.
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
                // Accepts a boxed number or numeric text, so "5" gives 5; other text throws
                // NumberFormatException.
                error = Integer.parseInt(__obj.toString());
                break;
            case 1:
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
                // Only the element name is set for index 2; the type is left as the PropertyInfo
                // already held it.
                __info.name = "backupList";
                break;
        }
    }
}
