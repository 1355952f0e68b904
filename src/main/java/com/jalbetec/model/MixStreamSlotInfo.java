/*
 * Parses a mix-stream layout out of a JSON payload and turns its slots into a scenario code.
 * getZegoMixStreamSlotInfoList reads the "info" object into one MixStreamSlotLayout: a Layout with
 * the overall dimension, stream scope, top margin ratio and scenario, plus one MixStreamSlotInfo
 * per usable slot entry. checkLiveScenarioStatus then takes that slot list and classifies it. Both
 * are static and keep no state between calls.
 */
package com.jalbetec.model;

import android.graphics.Point;
import android.graphics.Rect;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.JSONExtObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MixStreamSlotInfo {
    /**
     * Result of one parse: layout is set whenever parsing succeeds, while mixStreamSlotInfoList
     * stays null if the payload has no slotList array.
     */
    public static class MixStreamSlotLayout{
        public Layout               layout;                 //mixStream layout
        public List<MixStreamSlotInfo> mixStreamSlotInfoList;
    }
    /**
     *
     * @brief 管理mixStream布局信息
     */
    public static class Layout {
        public Rect                 streamScope;
        public Point                originDimension;
        public double               streamTopRatio;
        public int                  scenario = 0;
        /**
         * The parser uses the no-argument constructor and fills fields one by one, so any field
         * whose key is absent stays null or zero.
         */
        public Layout(Rect streamScope, Point originDimension, double streamTopRatio) {
            this.streamScope = streamScope;
            this.originDimension = originDimension;
            this.streamTopRatio = streamTopRatio;
        }
        public Layout() {
        }
        @Override
        public String toString() {
            // Keys are quoted like JSON, but Rect and Point insert their own toString text, so the
            // result is log text rather than parseable JSON.
            return "{" +
                    "\"streamScope\":"
                    + streamScope +
                    ",\"originDimension\":"
                    + originDimension +
                    ",\"streamTopRatio\":"
                    + streamTopRatio +
                    ",\"scenario\":"
                    + scenario +
                    '}';
        }
    }

    //slot 索引，从左到右，从上到下 0， 1， 2， 3序号
    public String uid;
    public int top;
    public int left;
    public int width;
    public int height;
    public boolean isVideo;
    public int slotIndex;

    /**
     * @brief 从exInfo里面取出mixStream信息并返回mixstream信息列表
     * @return 返回拼接信息的列表
     */
    static public MixStreamSlotLayout getZegoMixStreamSlotInfoList(JSONExtObject jsonObject)
    {
        // Null input, a null info object and any parse error all return null, so callers cannot
        // tell these cases apart.
        if (jsonObject == null)
        {
            return null;
        }
        try {

            JSONObject infoJsonObject = jsonObject.optJSONObject("info");
            if (infoJsonObject == null)
            {
                return null;
            }

            MixStreamSlotLayout   streamSlotLayout = new MixStreamSlotLayout();
            //解析Layout信息
            streamSlotLayout.layout = new Layout();
            JSONArray dimensionJSONArray = infoJsonObject.optJSONArray("dimension");
            // Needs at least two entries, otherwise originDimension stays null; [720, 1280]
            // becomes Point(720, 1280).
            if (dimensionJSONArray != null && dimensionJSONArray.length() >= 2)
            {
                int width = dimensionJSONArray.getInt(0);
                int height = dimensionJSONArray.getInt(1);
                streamSlotLayout.layout.originDimension = new Point(width, height);
            }

            JSONObject streamScopeJson = infoJsonObject.optJSONObject("streamScope");
            // Turns width and height into right and bottom edges: {left:10, top:20, width:100,
            // height:200} gives Rect(10, 20, 110, 220); absent keys read as 0.
            if (streamScopeJson != null)
            {
                int left = streamScopeJson.optInt("left");
                int top = streamScopeJson.optInt("top");
                int width = streamScopeJson.optInt("width");
                int height = streamScopeJson.optInt("height");
                streamSlotLayout.layout.streamScope = new Rect(left, top, left + width, top + height);
            }

            JSONArray marginJSONArray = infoJsonObject.optJSONArray("margin");
            // Only the first margin value is used; an empty or absent array leaves streamTopRatio
            // at 0.0.
            if (marginJSONArray != null && marginJSONArray.length() > 0)
            {
                streamSlotLayout.layout.streamTopRatio = marginJSONArray.getDouble(0);
            }

            streamSlotLayout.layout.scenario = infoJsonObject.optInt("scenario");


            //解析MixStreamSlot
            JSONArray slotListJson = infoJsonObject.optJSONArray("slotList");
            if (slotListJson != null)
            {
                streamSlotLayout.mixStreamSlotInfoList = new ArrayList<>();
                for (int header = 0; header < slotListJson.length(); header++) {

                    JSONObject slotInfoJson = slotListJson.getJSONObject(header);
                    // getJSONArray and getString throw when slot or uid is absent, which ends the
                    // whole parse in the catch block instead of skipping that entry.
                    JSONArray slotPosition = slotInfoJson.getJSONArray("slot");
                    // Entries with fewer than six values are skipped. The order is top, left,
                    // width, height, video flag, slot index, so top comes before left here: [0,
                    // 360, 360, 640, 1, 1] gives top 0, left 360, a 360x640 video slot at index 1.
                    if (slotPosition.length() >= 6)
                    {
                        MixStreamSlotInfo mixStreamSlotInfo = new MixStreamSlotInfo();
                        mixStreamSlotInfo.uid = slotInfoJson.getString("uid");
                        mixStreamSlotInfo.top = slotPosition.getInt(0);
                        mixStreamSlotInfo.left = slotPosition.getInt(1);
                        mixStreamSlotInfo.width = slotPosition.getInt(2);
                        mixStreamSlotInfo.height = slotPosition.getInt(3);
                        // Only an exact 1 marks the slot as video; any other number means not
                        // video.
                        mixStreamSlotInfo.isVideo = slotPosition.getInt(4) == 1 ? true : false;
                        mixStreamSlotInfo.slotIndex = slotPosition.getInt(5);
                        streamSlotLayout.mixStreamSlotInfoList.add(mixStreamSlotInfo);
                    }
                }
            }
            return streamSlotLayout;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AMSLog.tracker("MixStreamSlotInfo", 2, "", "getZegoMixStreamSlotInfoList", "error:"+e.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        return "MixStreamSlotInfo{" +
                "uid='" + uid + '\'' +
                ", top=" + top +
                ", left=" + left +
                ", width=" + width +
                ", height=" + height +
                ", isVideo=" + isVideo +
                ", slotIndex=" + slotIndex +
                '}';
    }

    /**
     * Apart from the single-slot check, only the first slot's slotIndex decides the code.
     * Examples: one slot with index -1 gives 1; first index 21 gives 2; 11 gives 4; 905 gives 5;
     * 42 gives 6; 30 gives 0. Several slots whose first index is -1 pass the first check and
     * return 3.
     */
    public static int checkLiveScenarioStatus(List<MixStreamSlotInfo> mixStreamSlotInfoList)
    {
        if (mixStreamSlotInfoList == null || mixStreamSlotInfoList.isEmpty())
        {
            // 构成MS xml中无解枚举的case, ms无元素，非上述六种之一的状态
            return 0;
        }
        if (mixStreamSlotInfoList.size() == 1 && mixStreamSlotInfoList.get(0).slotIndex == -1)
        {
            // 无人上麦状态
            return 1;
        }
        int slotIndex = mixStreamSlotInfoList.get(0).slotIndex;
        if (slotIndex == -1 || slotIndex == 0 || slotIndex == 1)
        {
            // 1...5一填四(-1、0,1)
            return 3;
        }
        if (slotIndex == 10 || slotIndex == 11)
        {
            // 单主播
            return 4;
        }
        if (slotIndex == 20 || slotIndex == 21)
        {
            // PK
            return 2;
        }
        if (slotIndex >= 900 && slotIndex <= 908)
        {
            // 跨国连麦
            return 5;
        }
        if(slotIndex == 40 || slotIndex == 41 || slotIndex == 42 || slotIndex == 43){
                // 多 PK
            return 6;
        }
        // 构成MS xml中无解枚举的case, ms元素na，存在该枚举以外的状态等
        return 0;
    }
}
