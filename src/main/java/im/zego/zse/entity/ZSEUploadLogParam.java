/*
 * In an untouched instance the strings are empty, not null, and the dump is kept.
 */
package im.zego.zse.entity;

/**
 * Arguments of ZSE.uploadLog.
 */
public class ZSEUploadLogParam {
    public long appID;
    public String userID = "";
    public String dumpPath = "";
    public boolean removeDumpAfterUpload = false;
}
