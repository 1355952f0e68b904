/*
 * Holds the SDK's runtime settings in one shared instance: platform and game ID, the central
 * server URL, the plain and ag game lists with their selected base URLs, and the fields in urls.
 * GameUpdater fills the lists and URLs, and CacheWebViewClient reads the base URLs.
 */
package net.syrodex.sdk;

/*
 * SDK 运行时配置（单例）
 */
public class SdkConfig {
    static SdkConfig instance;
    /**
     * Created on the first call; every caller shares the same object afterward.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    private boolean testMode;
    private String platform; // platform name
    private String gameId; // gameId
    private String centralUrl; // 环境配置地址
    private ServerConfig gameList; // 游戏列表
    private String gameUrl; // 游戏地址
    private ServerConfig agGameList; // ag 游戏列表
    private String agUrl; // ag 游戏地址
    public UrlSet urls;

    public void setGameId(String id) {
        this.gameId = id;
    }

    public void setCentralUrl(String url) {
        centralUrl = url;
        if (centralUrl != null && !centralUrl.endsWith("/")) {
            centralUrl += "/";
        }
    }

    public String getCentralUrl() { return centralUrl; }

    public String getGameUrl() { return gameUrl; }

    public ServerConfig getGameList() { return gameList; }

    public String getPlatform() {
        return platform;
    }

    public boolean isTest() {
        return testMode;
    }

    public void setTest(boolean enabled) {
        testMode = enabled;
    }

    /**
     * gameUrl and agUrl get the same trailing slash, which CacheWebViewClient relies on when
     * cutting the base from request URLs.
     */
    public void setGameUrl(String url) {
        gameUrl = url;
        if (gameUrl != null && !gameUrl.endsWith("/")) {
            gameUrl += "/";
        }
    }

    public void setPlatform(String name) {
        this.platform = name;
    }

    public SdkConfig() {
        this.urls = new UrlSet();
    }

    public boolean verifySign(boolean useAg) {
        ServerConfig list = useAg ? agGameList : gameList;
        if (list == null) {
            return false;
        }

        // The expected sign is the MD5 of platform, gameId and SIGN_SALT concatenated, with ag- in
        // front for the ag list. A null platform or gameId is concatenated as the text null.
        String tmp = this.platform + this.gameId + "SIGN_SALT";
        if (useAg) {
            tmp = "ag-" + tmp;
        }
        String md5 = NexusUtils.md5(tmp);
        if (md5.equals(list.sign)) {
            return true;
        }
        Logger.debug("sign not match:" + md5 + ",server:" + list.sign);
        return false;
    }

    public void setGameList(ServerConfig gameList) {
        this.gameList = gameList;
    }

    public GameInfo getGameAt(int gameId) {
        if (gameList != null) {
            return gameList.findGame(gameId);
        }
        return null;
    }

    /**
     * The plain list is searched first, so an ID present in both lists returns the plain entry.
     */
    public GameInfo findGame(int gameId) {
        GameInfo gameInfo = getGameAt(gameId);
        if (gameInfo != null) {
            return gameInfo;
        }
        // check ag game list
        if (agGameList != null) {
            return agGameList.findGame(gameId);
        }
        return null;
    }

    public GameInfo findGameById(int gameId) {
        return findGame(gameId);
    }

    public String getGameId() {
        return gameId;
    }

    public ServerConfig getAgGameList() {
        return agGameList;
    }

    public void setAgGameList(ServerConfig agGameList) {
        this.agGameList = agGameList;
    }

    public String getAgUrl() {
        return agUrl;
    }

    public void setAgUrl(String agUrl) {
        this.agUrl = agUrl;
        if (this.agUrl != null && !this.agUrl.endsWith("/")) {
            this.agUrl += "/";
        }
    }
}
