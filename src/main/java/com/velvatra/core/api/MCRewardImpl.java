/*
 * Immutable reward with a non-negative amount and a label. Both factories go through the private
 * constructor, so the amount check always runs.
 */
package com.velvatra.core.api;

public class MCRewardImpl implements MCReward {
    private final String label;
    private final int amount;

    public static MCReward createDefault() {
        return create(0, "");
    }

    public static MCReward create(int amount, String label) {
        return new MCRewardImpl(amount, label);
    }

    private MCRewardImpl(final int amount, final String label) {
        // Zero is accepted, so createDefault passes, while create(-5, label) throws here before
        // any field is set. The label is stored as given, including null.
        if (amount < 0) {
            throw new IllegalArgumentException("Reward amount must be greater than or equal to 0");
        }
        this.label = label;
        this.amount = amount;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "MCReward{" +
                "amount=" + amount +
                ", label=" + label +
                '}';
    }
}
