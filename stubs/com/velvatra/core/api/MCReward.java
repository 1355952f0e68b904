// Stand-in for the VELVATRA ad SDK: a reward (MCRewardImpl implements it).
package com.velvatra.core.api;

public interface MCReward {
    String getLabel();

    int getAmount();
}
