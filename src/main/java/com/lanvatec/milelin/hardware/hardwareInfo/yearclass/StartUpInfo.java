package com.lanvatec.milelin.hardware.hardwareInfo.yearclass;

/**
 * Start-up times of this process in epoch milliseconds (0 while unknown) and the number of
 * activity resumes, written by the app and read by HardwareInfoPlugin.
 */
public final class StartUpInfo {
    public static long appLaunchTime;
    public static long applicationCreateTime;
    public static long activityResumeTime;
    public static long activityOnResumeNum;

    private StartUpInfo() { }
}
