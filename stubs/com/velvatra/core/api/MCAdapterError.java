// Stand-in for the VELVATRA ad SDK: one mediated network's error (the stand-in's networks never fail).
package com.velvatra.core.api;

public interface MCAdapterError {
    int getMediationId();

    int getCode();

    String getMessage();

    int getMediatedNetworkErrorCode();

    String getMediatedNetworkErrorMessage();

    Object getOriginError();
}
