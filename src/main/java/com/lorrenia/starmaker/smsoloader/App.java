package com.lorrenia.starmaker.smsoloader;

import android.content.Context;

/**
 * The application context that the library loader hands to ReLinker; set by
 * {@link com.lorrenia.starmaker.audio.STAudioEngine#init}.
 */
public class App {
    public static Context INSTANCE;
}
