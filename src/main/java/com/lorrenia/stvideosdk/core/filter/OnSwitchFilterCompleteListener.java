/*
 * Callback reporting whether switching the filter of type typeA succeeded.
 */
package com.lorrenia.stvideosdk.core.filter;

public interface OnSwitchFilterCompleteListener {
    void onSwitchFilterComplete(int typeA, boolean isSuccess);
}
