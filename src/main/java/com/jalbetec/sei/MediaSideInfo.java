package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

/**
 * One kind of side info carried with the stream (SEI in video, media side info in audio). The
 * helpers encode the valid items with their type and send them; an update tells the listener.
 */
public interface MediaSideInfo {
    int type();

    /**
     * True when there is something to encode.
     */
    boolean valid();

    /**
     * True while the item must keep being sent periodically.
     */
    boolean canSend();

    JSONExtObject encode();

    void setListener(Listener listener);

    interface Listener {
        void onUpdateMediaSideInfo(MediaSideInfo info);
    }
}
