/*
 * Room ids, scenario and streamer list; ids default to 0, the list to null.
 */
package com.jalbetec.model;

import java.util.List;

public class RoomInfo {
    public long liveId = 0;
    public long roomId = 0;
    public int scenario;
    public List<StreamerInfo> streamerInfoList;
}
