// Stand-in for AppLovin MAX: a mediated load error (read only when an adapter hands one in; the stand-in's networks never fail).
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    MaxAdWaterfallInfo getWaterfall();

    String getAdLoadFailureInfo();
}
