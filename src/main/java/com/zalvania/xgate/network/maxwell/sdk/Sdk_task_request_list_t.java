/*
 * Wraps one Sdk_task_request_t so that it serializes as a single property named "requstList". It
 * defines getPropertyCount, getProperty and getPropertyInfo for index 0 only, and its getter and
 * setter are the plain kind that take no unused argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Sdk_task_request_list_t extends SoapObject {
    private Sdk_task_request_t request_t;

    public Sdk_task_request_list_t() {
        super("", "");
    }

    public Sdk_task_request_t getRequest_t() {
        return request_t;
    }

    public void setRequest_t(Sdk_task_request_t request_t) {
        this.request_t = request_t;
    }

    public int getPropertyCount() {
        return 1;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // The stored request, which is null until setRequest_t is called.
                return this.request_t;
            default:
                return null;
        }
    }

    public void getPropertyInfo(int __index, Hashtable __table, PropertyInfo __info) {
        switch (__index) {
            case 0:
                __info.name = "requstList";
                // The type is set to the request class, whose own property methods give its taskID
                // and options.
                __info.type = Sdk_task_request_t.class;
                break;
        }
    }
}
