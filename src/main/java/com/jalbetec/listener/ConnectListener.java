/*
 * Single callback that reports whether a connection is now up or down.
 */
package com.jalbetec.listener;

/**
 * 连接状态监听器
 */
public interface ConnectListener {
    void onConnected(boolean connect);
}
