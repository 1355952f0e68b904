package com.lorrenia.starmaker.smsoloader;

public final class R {

    private R() {
    }

}
