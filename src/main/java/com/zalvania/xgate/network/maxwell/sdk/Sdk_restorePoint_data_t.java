/*
 * Describes one restore point: backup name, user name, date taken, a version-match flag and
 * firmware version, all held as text except the flag. The four property methods number them 0
 * backupName, 1 userName, 2 dateTaken, 3 are_version_matched, 4 firmwareVersion, an order that
 * differs from the field declarations; the order in these methods is the one that counts for
 * ksoap2, and all four must stay in step.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_data_t extends SoapObject {
    private String backupName;
    /**
     * The only non-String value; it is boxed to Boolean on the way out and parsed from text on the
     * way in.
     */
    private boolean are_version_matched;
    /**
     * Kept as the received text; no date parsing happens here.
     */
    private String dateTaken;
    private String firmwareVersion;
    private String userName;

    public Sdk_restorePoint_data_t() {
        super("", "");
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    /**
     * The argument is ignored and the stored field is returned, as for every getter in this class.
     */
    public String getBackupName(String backupName) {
        return this.backupName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName(String userName) {
        return this.userName;
    }

    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public String getDateTaken(String dateTaken) {
        return this.dateTaken;
    }

    public void setAre_version_matched(boolean are_version_matched) {
        this.are_version_matched = are_version_matched;
    }

    public boolean getAre_version_matched(boolean are_version_matched) {
        return this.are_version_matched;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion(String firmwareVersion) {
        return this.firmwareVersion;
    }

    public int getPropertyCount() {
        return 5;
    }

    public Object getProperty(int __index) {
        switch (__index) {
            case 0:
                return backupName;
            case 1:
                return userName;
            case 2:
                return dateTaken;
            case 3:
                // Boxed because the property interface returns Object; indices outside 0 to 4
                // reach the null below.
                return new Boolean(are_version_matched);
            case 4:
                return firmwareVersion;
        }
        return null;
    }

    public void setProperty(int __index, Object __obj) {
        switch (__index) {
            case 0:
                // Each String property is a plain cast, so a value of another type throws
                // ClassCastException.
                backupName = (String) __obj;
                break;
            case 1:
                userName = (String) __obj;
                break;
            case 2:
                dateTaken = (String) __obj;
                break;
            case 3:
                // Exact, case-sensitive match: "true" gives true, while "True", "1" or any other
                // text gives false, and a null value throws NullPointerException.
                are_version_matched = "true".equals(__obj.toString());
                break;
            case 4:
                firmwareVersion = (String) __obj;
                break;
        }
    }

    public void getPropertyInfo(int __index, Hashtable __table, PropertyInfo __info) {
        switch (__index) {
            case 0:
                __info.name = "backupName";
                __info.type = String.class;
                break;
            case 1:
                __info.name = "userName";
                __info.type = String.class;
                break;
            case 2:
                __info.name = "dateTaken";
                __info.type = String.class;
                break;
            case 3:
                __info.name = "are_version_matched";
                // Declared as Boolean.class to match the boxed value returned for index 3.
                __info.type = Boolean.class;
                break;
            case 4:
                __info.name = "firmwareVersion";
                __info.type = String.class;
                break;
        }
    }
}
