/*
 * Pairs an app id with its sign; both default to empty strings rather than null.
 */
package com.jalbetec.model;

public class StreamAppIdInfo {
    public String appId = "";
    public String appSign = "";
}
