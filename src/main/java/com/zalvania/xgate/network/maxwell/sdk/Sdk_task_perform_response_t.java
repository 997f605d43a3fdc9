/*
 * Carries the reply to a task-perform call: an error code, an error text and an array of
 * Sdk_task_perform_Result_t, one entry per result. The property methods use the order 0 error, 1
 * errorMessage, 2 taskResults for a count of 3, and unlike the list replies this class passes the
 * array through getProperty and setProperty at index 2.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_perform_response_t extends SoapObject {
    private int error;
    private String errorMessage;
    /**
     * Held by reference; each element carries its own taskID, error and status.
     */
    private Sdk_task_perform_Result_t[] taskResults;

    public Sdk_task_perform_response_t() {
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

    public void setTaskResults(Sdk_task_perform_Result_t[] taskResults) {
        this.taskResults = taskResults;
    }

    public Sdk_task_perform_Result_t[] getTaskResults(Sdk_task_perform_Result_t[] taskResults) {
        return this.taskResults;
    }

    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                // The array object itself is returned, not a copy.
                return taskResults;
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
                errorMessage = (String) __obj;
                break;
            case 2:
                // Array cast: the value must be an actual Sdk_task_perform_Result_t[], so a list,
                // Vector or Object[] throws ClassCastException.
                taskResults = (Sdk_task_perform_Result_t[]) __obj;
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
                // Only the element name is set for index 2; the type stays as the PropertyInfo
                // already held it.
                __info.name = "taskResults";
                break;
        }
    }
}
