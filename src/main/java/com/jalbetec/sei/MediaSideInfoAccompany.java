package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

/**
 * Type 2: the accompaniment state of the streamer (song, position, network time). A change of
 * action or song returns true, so the caller sends it at once; otherwise it goes with the next
 * periodic send. After stop it is sent until the helper has delivered it, then no more.
 */
public class MediaSideInfoAccompany implements MediaSideInfo {
    public static final int TYPE = 2;
    public static final int ACT_PLAYING = 0;
    public static final int ACT_PAUSE = 1;
    public static final int ACT_STOP = 2;

    public static class AccompanyInfo {
        public int act;
        public String song;
        public long pos;
        public long nTime;
    }

    private AccompanyInfo info;
    private Listener listener;

    private synchronized boolean update(int act, String song, long pos, long netTs) {
        boolean changed = info == null || info.act != act || !String.valueOf(song).equals(String.valueOf(info.song));
        AccompanyInfo next = new AccompanyInfo();
        next.act = act;
        next.song = song;
        next.pos = pos;
        next.nTime = netTs;
        info = next;
        if (listener != null) {
            listener.onUpdateMediaSideInfo(this);
        }
        return changed;
    }

    public boolean playing(String song, long pos, long netTs) {
        return update(ACT_PLAYING, song, pos, netTs);
    }

    public boolean pause(String song, long pos) {
        return update(ACT_PAUSE, song, pos, 0);
    }

    public boolean stop(String song, long pos) {
        return update(ACT_STOP, song, pos, 0);
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public synchronized boolean valid() {
        return info != null;
    }

    @Override
    public synchronized boolean canSend() {
        return info != null && info.act != ACT_STOP;
    }

    @Override
    public synchronized JSONExtObject encode() {
        JSONExtObject obj = new JSONExtObject();
        if (info != null) {
            obj.put("act", info.act);
            obj.put("song", info.song == null ? "" : info.song);
            obj.put("pos", info.pos);
            obj.put("ntime", info.nTime);
        }
        return obj;
    }

    /**
     * Null when the object has no "act".
     */
    public AccompanyInfo decode(JSONExtObject obj) {
        if (obj == null || !obj.has("act")) {
            return null;
        }
        AccompanyInfo decoded = new AccompanyInfo();
        decoded.act = obj.optInt("act", -1);
        decoded.song = obj.optString("song");
        decoded.pos = obj.optLong("pos");
        decoded.nTime = obj.optLong("ntime");
        return decoded;
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
