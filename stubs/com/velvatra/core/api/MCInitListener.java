// Stand-in for the VELVATRA ad SDK: init callback.
package com.velvatra.core.api;

import java.util.List;
import java.util.Map;

public interface MCInitListener {
    void onMediationInitFinished(List<Integer> success, Map<Integer, String> failure);
}
