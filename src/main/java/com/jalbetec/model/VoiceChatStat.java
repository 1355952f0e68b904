package com.jalbetec.model;

/**
 * Statistics of the voice-chat user (VoiceChatInterface.getVoiceStat).
 */
public class VoiceChatStat {
}
