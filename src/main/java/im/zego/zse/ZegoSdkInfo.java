/*
 * Constant library name and version string for the ZSE package.
 */
package im.zego.zse;

public final class ZegoSdkInfo {

    public static final String LIBRARY_NAME = "ZSE";
    public static final String VERSION      = "1.8.2.910";

}
