/*
 * Reports whether a stream engine switch succeeded, with the engine and info.
 */
package com.jalbetec.listener;

public interface StreamEngineSwitchListener {
    void onStreamEngineSwitch(boolean success, String engine, String info);
}
