// Stand-in for the VELVATRA ad SDK: end-of-load callback.
package com.velvatra.core.api;

public interface MCAdExListener {
    void onAdLoadFinished();
}
