/*
 * Reports whether a stream switch succeeded and names the engine involved.
 */
package com.jalbetec.listener;

public interface SwitchStreamListener {
    void onSwitched(boolean success, String engine);
}
