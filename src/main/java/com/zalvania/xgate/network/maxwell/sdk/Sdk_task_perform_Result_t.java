/*
 * Holds the result of one performed task: a task ID, an error code, an error text and a status
 * string. The four property methods number them 0 taskID, 1 error, 2 errorMessage, 3 status,
 * matching the count of 4; changing one of these methods without the others would mismatch names,
 * values and types. Instances are gathered into the array held by Sdk_task_perform_response_t.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_perform_Result_t extends SoapObject {
    /**
     * Lets a result be matched to the Sdk_task_request_t carrying the same taskID.
     */
    private int taskID;
    private int error;
    private String errorMessage;
    /**
     * Status is kept as text, unlike the integer error code.
     */
    private String status;

    public Sdk_task_perform_Result_t() {
        super("", "");
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    /**
     * The argument is ignored and the stored field is returned, as for every getter here.
     */
    public int getTaskID(int taskID) {
        return this.taskID;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getError(int error) {
        return this.error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage(String errorMessage) {
        return this.errorMessage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus(String status) {
        return this.status;
    }

    public int getPropertyCount() {
        return 4;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // Both ints are boxed for the Object return; an index outside 0 to 3 yields null.
                return new Integer(taskID);
            case 1:
                return new Integer(error);
            case 2:
                return errorMessage;
            case 3:
                return status;
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Parsed via toString(), so a boxed number or text such as "12" both give 12;
                // non-numeric text throws NumberFormatException.
                taskID = Integer.parseInt(__obj.toString());
                break;
            case 1:
                error = Integer.parseInt(__obj.toString());
                break;
            case 2:
                // Cast, so a non-String value throws ClassCastException; the same holds for status
                // at index 3.
                errorMessage = (String) __obj;
                break;
            case 3:
                status = (String) __obj;
                break;
        }
    }

    public void getPropertyInfo(int __index, Hashtable __table, PropertyInfo __info) {
        switch (__index) {
            case 0:
                __info.name = "taskID";
                // Integer.class for both ints, matching the boxed values getProperty returns.
                __info.type = Integer.class;
                break;
            case 1:
                __info.name = "error";
                __info.type = Integer.class;
                break;
            case 2:
                __info.name = "errorMessage";
                __info.type = String.class;
                break;
            case 3:
                __info.name = "status";
                __info.type = String.class;
                break;
        }
    }
}
