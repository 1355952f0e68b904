/*
 * Callback reporting whether loading props from a directory succeeded.
 */
package com.lorrenia.stvideosdk.core.filter;

public interface OnSwitchPropsCompleteListener {
    void onSwitchPropsComplete(int typeA, String filterDirecotry, boolean isSuccess);
}
