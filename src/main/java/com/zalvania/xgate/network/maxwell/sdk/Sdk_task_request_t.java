/*
 * Describes one task request: an integer task ID and an array of Sdk_generic_option_t options. The
 * property methods report two properties, taskID at index 0 and options at index 1. The options
 * array is set and read through setOptions and getOptions.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_request_t extends SoapObject {
    private int taskID;
    private Sdk_generic_option_t[] options;

    public Sdk_task_request_t() {
        super("", "");
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    /**
     * The argument is ignored and the stored field is returned, as for both getters here.
     */
    public int getTaskID(int taskID) {
        return this.taskID;
    }

    public void setOptions(Sdk_generic_option_t[] options) {
        this.options = options;
    }

    public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t[] options) {
        return this.options;
    }

    public int getPropertyCount() {
        return 2;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // Boxed for the Object return; the options array at index 1 is returned as the
                // same object, and other indices yield null.
                return new Integer(taskID);
            case 1:
                return options;
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Accepts a boxed number or numeric text, so "4" gives 4; non-numeric text throws
                // NumberFormatException.
                taskID = Integer.parseInt(__obj.toString());
                break;
        }
    }

    public void getPropertyInfo(int __index, Hashtable __table, PropertyInfo __info) {
        switch (__index) {
            case 0:
                __info.name = "taskID";
                __info.type = Integer.class;
                break;
            case 1:
                // Index 1 gets only an element name; no type is assigned here.
                __info.name = "options";
                break;
        }
    }
}
