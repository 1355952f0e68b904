/*
 * Decodes the mixed-stream layout, a canvas size plus a list of per-user rectangles, from
 * side-info JSON. It never sends: valid and canSend are false, encode gives null and setListener
 * keeps nothing.
 */
package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Type 5, decode only: the mixed-stream layout sent by the zorro engine (canvas size and one
 * region per user).
 */
public class MediaSideInfoZorroLayout implements MediaSideInfo {
    public static final int TYPE = 5;

    public static class Region {
        public String uid;
        public int x;
        public int y;
        public int w;
        public int h;
    }

    public static class Layout {
        public int width;
        public int height;
        /**
         * Starts as an empty list rather than null, so a layout without regions can still be
         * iterated.
         */
        public List<Region> regions = new ArrayList<>();
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public boolean valid() {
        return false;
    }

    @Override
    public boolean canSend() {
        return false;
    }

    @Override
    public JSONExtObject encode() {
        return null;
    }

    public Layout decode(JSONExtObject obj) {
        if (obj == null) {
            return null;
        }
        Layout layout = new Layout();
        // Missing or non-numeric width and height read as 0, so an object with none of the keys
        // still yields a layout rather than null.
        layout.width = obj.optInt("width");
        layout.height = obj.optInt("height");
        JSONArray regions = obj.optJSONArray("regions");
        if (regions != null) {
            for (int i = 0; i < regions.length(); i++) {
                JSONObject r = regions.optJSONObject(i);
                // Array entries that are not JSON objects are skipped, so the list can be shorter
                // than the array.
                if (r == null) {
                    continue;
                }
                Region region = new Region();
                // A missing uid becomes an empty string rather than null, and missing coordinates
                // read as 0.
                region.uid = r.optString("uid");
                region.x = r.optInt("x");
                region.y = r.optInt("y");
                region.w = r.optInt("w");
                region.h = r.optInt("h");
                layout.regions.add(region);
            }
        }
        return layout;
    }

    @Override
    public void setListener(Listener listener) {
    }
}
