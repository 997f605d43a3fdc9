/*
 * Holds the reply to a message-status query: an error code, an error text and an integer
 * sent-status, exposed to ksoap2 by index. The four property methods share the order 0 error, 1
 * errorMessage, 2 msgSentStatus, and must change together if a field is added or moved.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_status_response_t extends SoapObject {
    private int error;
    private String errorMessage;
    private int msgSentStatus;

    public Sdk_messages_status_response_t() {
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

    public void setMsgSentStatus(int msgSentStatus) {
        this.msgSentStatus = msgSentStatus;
    }

    public int getMsgSentStatus(int msgSentStatus) {
        return this.msgSentStatus;
    }

    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                // An index outside 0 to 2 falls through to the null below.
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return new Integer(msgSentStatus);
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Going through toString() takes a boxed Integer or text such as "3", giving 3;
                // non-numeric text throws NumberFormatException.
                error = Integer.parseInt(__obj.toString());
                break;
            case 1:
                // Cast, so a value that is not a String throws ClassCastException.
                errorMessage = (String) __obj;
                break;
            case 2:
                // Parsed the same way as error, so a status of "2" becomes the int 2.
                msgSentStatus = Integer.parseInt(__obj.toString());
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
                __info.name = "msgSentStatus";
                // Both ints are declared as Integer so they map to the same boxed values
                // getProperty returns.
                __info.type = Integer.class;
                break;
        }
    }
}
