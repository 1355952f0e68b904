/*
 * Tracks headset connection state. For QoS logging it counts how often each headset kind was
 * plugged in and how often role 0 or 1 was set. The setters return this for chaining, and toString
 * renders the state as a JSON object.
 */
package com.jalbetec.qos;

import com.jalbetec.log.AMSLog;

public class HeadsetStats {
    public static final String TAG = "HeadsetStats";

    private boolean wiredHeadsetConnected = false;
    private boolean bluetoothHeadsetConnected = false;
    private int wiredHeadsetPlugCount;
    private int bluetoothHeadsetPlugCount;
    /**
     * -1 until setRole is first called.
     */
    private int currentRole = -1;
    private int switchRoleSteamerCount;

    public HeadsetStats setWiredHeadset(boolean connected) {
        // Only a change from disconnected to connected increments the count. Repeating true, or
        // disconnecting, leaves it as it is.
        if (this.wiredHeadsetConnected != connected) {
            this.wiredHeadsetConnected = connected;
            if (connected) {
                this.wiredHeadsetPlugCount++;
            }
        }
        return this;
    }

    public HeadsetStats setBluetoothHeadset(boolean connected) {
        if (this.bluetoothHeadsetConnected != connected) {
            this.bluetoothHeadsetConnected = connected;
            if (connected) {
                this.bluetoothHeadsetPlugCount++;
            }
        }
        return this;
    }

    public boolean isWiredHeadsetConnected() {
        return wiredHeadsetConnected;
    }

    public boolean isBluetoothHeadsetConnected() {
        return bluetoothHeadsetConnected;
    }

    public int getWiredHeadsetPlugCount() {
        return wiredHeadsetPlugCount;
    }

    public int getBluetoothHeadsetPlugCount() {
        return bluetoothHeadsetPlugCount;
    }

    public HeadsetStats setRole(int role) {
        this.currentRole = role;
        // Any call with 0 or 1 counts, even when the role was already the same. Other values are
        // stored without being counted.
        if (role == 0 || role == 1) {
            switchRoleSteamerCount++;
        }
        return this;
    }

    public int getRole() {
        return currentRole;
    }

    public int getSwitchRoleSteamerCount() {
        return switchRoleSteamerCount;
    }

    // 0: no headset, 1: wired headset, 2: bluetooth headsets
    public int getHeadsetType() {
        // Wired wins when both headsets are connected.
        if (wiredHeadsetConnected) {
            return 1;
        } else if (bluetoothHeadsetConnected) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * currentRole and switchRoleSteamerCount are not cleared here.
     */
    public void reset() {
        wiredHeadsetConnected = false;
        bluetoothHeadsetConnected = false;
        wiredHeadsetPlugCount = 0;
        bluetoothHeadsetPlugCount = 0;
    }

    public void printInfo() {
        AMSLog.i(TAG, "headsetStats_info:" + this);
    }

    @Override
    public String toString() {
        // Produces something like
        // {"headsetType":1,"wiredHeadsetConnected":true,…,"switchRoleSteamerCount":2}, with
        // booleans and numbers unquoted.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        {
            builder.append("\"headsetType\":").append(getHeadsetType());
            builder.append(",");

            builder.append("\"wiredHeadsetConnected\":").append(wiredHeadsetConnected);
            builder.append(",");

            builder.append("\"bluetoothHeadsetConnected\":").append(bluetoothHeadsetConnected);
            builder.append(",");

            builder.append("\"wiredHeadsetPlugCount\":").append(getWiredHeadsetPlugCount());
            builder.append(",");

            builder.append("\"bluetoothHeadsetPlugCount\":").append(getBluetoothHeadsetPlugCount());
            builder.append(",");

            builder.append("\"switchRoleSteamerCount\":").append(getSwitchRoleSteamerCount());
        }
        builder.append("}");
        return builder.toString();
    }
}
