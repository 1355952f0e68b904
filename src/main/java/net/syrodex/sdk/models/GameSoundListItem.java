package net.syrodex.sdk.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One sound of a game's sound list. The page sends the list as an array whose entries are either
 * a path string or an object with a "path" (or "url") key.
 */
public class GameSoundListItem {
    public String path;

    /**
     * Entries without a path, and entries of other types, are skipped; the result is never null.
     */
    public static List<GameSoundListItem> parseMixedListArray(JSONArray array) {
        List<GameSoundListItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            Object entry = array.opt(i);
            String path = null;
            if (entry instanceof String) {
                path = (String) entry;
            } else if (entry instanceof JSONObject) {
                JSONObject json = (JSONObject) entry;
                path = json.optString("path", json.optString("url", ""));
            }
            if (path != null && !path.trim().isEmpty()) {
                GameSoundListItem item = new GameSoundListItem();
                item.path = path.trim();
                items.add(item);
            }
        }
        return items;
    }

    public static List<String> toPathStrings(List<GameSoundListItem> items) {
        List<String> paths = new ArrayList<>();
        if (items != null) {
            for (GameSoundListItem item : items) {
                if (item != null && item.path != null) {
                    paths.add(item.path);
                }
            }
        }
        return paths;
    }
}
