package im.zego.zse.entity;

/**
 * Where ZSE writes its log.
 */
public class ZSELogConfig {
    public String logPath = "";
}
