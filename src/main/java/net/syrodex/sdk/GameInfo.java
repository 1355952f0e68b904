/*
 * Builds one game entry from a JSON object; ServerConfig.parse does this for each element of its
 * "games" array.
 */
package net.syrodex.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {
    public String dir;
    public int gameId;
    public List<String> models;
    public String name;
    public String nameEn;
    public int ver;
    public int sort;
    public String query;
    public boolean cache;

    public static GameInfo fromJson(JSONObject json) throws JSONException {
        GameInfo info = new GameInfo();
        // dir, gameId, models, name, nameEn, ver and sort are required. A missing key or a wrong
        // type throws JSONException and ends the whole parse.
        info.dir = json.getString("dir");
        info.gameId = json.getInt("gameId");
        info.models = new ArrayList<>();
        JSONArray modelsArray = json.getJSONArray("models");
        for (int i = 0; i < modelsArray.length(); i++) {
            info.models.add(modelsArray.getString(i));
        }
        info.name = json.getString("name");
        info.nameEn = json.getString("nameEn");
        info.ver = json.getInt("ver");
        info.sort = json.getInt("sort");
        // When absent, query falls back to an empty string and cache to false.
        info.query = json.optString("query");
        info.cache = json.optBoolean("cache", false);
        return info;
    }
}
