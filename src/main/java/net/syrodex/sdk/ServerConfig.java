/*
 * Parses the server's JSON configuration into code, dir, sign, a list of domain strings and a list
 * of GameInfo entries; findGame looks up an entry by its id.
 */
package net.syrodex.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    public String code;
    public String dir;
    public String sign;
    public List<String> domains;
    public List<GameInfo> games;

    /**
     * All five keys are required. The first missing key or bad game entry throws JSONException, so
     * no partial config is returned.
     */
    public static ServerConfig parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);

        String code = json.getString("code");
        String dir = json.getString("dir");

        // 解析域名列表
        JSONArray domainsArray = json.getJSONArray("domains");
        List<String> domains = new ArrayList<>();
        for (int i = 0; i < domainsArray.length(); i++) {
            domains.add(domainsArray.getString(i));
        }

        // 解析游戏列表
        JSONArray gamesArray = json.getJSONArray("games");
        List<GameInfo> games = new ArrayList<>();
        for (int i = 0; i < gamesArray.length(); i++) {
            GameInfo gameInfo = GameInfo.fromJson(gamesArray.getJSONObject(i));
            games.add(gameInfo);
        }

        ServerConfig config = new ServerConfig();
        config.code = code;
        config.dir = dir;
        config.sign = json.getString("sign");
        config.domains = domains;
        config.games = games;
        return config;
    }

    /**
     * A linear search that returns the first match, so with duplicate ids the earlier entry wins.
     * It returns null when games is unset or no id matches.
     */
    public GameInfo findGame(int gameId) {
        if (games == null) return null;
        for (GameInfo game : games) {
            if (game.gameId == gameId) {
                return game;
            }
        }
        return null;
    }
}
