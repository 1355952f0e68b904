/*
 * Callback that lets a filter hand a FilterParam to another filter type.
 */
package com.lorrenia.stvideosdk.core.filter;

/**
 * 切换filter的监听
 */
public interface OnChangeFilterFromAnotherListener {
    void onChangeFilterFrom(int typeA, FilterParam filterParam);
}
