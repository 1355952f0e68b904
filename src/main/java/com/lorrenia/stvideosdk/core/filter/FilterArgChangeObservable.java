/*
 * Fans filter enable and argument changes out to every registered IFilterArgChangeListener, built
 * on Android's Observable list.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.database.Observable;

public class FilterArgChangeObservable extends Observable<IFilterArgChangeListener> {

    @Override
    public void registerObserver(IFilterArgChangeListener observer) {
        // Null and already-registered observers are ignored here, where the base class would throw
        // instead.
        if (observer != null && !mObservers.contains(observer)) {
            super.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IFilterArgChangeListener observer) {
        if (observer != null && mObservers.contains(observer)) {
            super.unregisterObserver(observer);
        }
    }

    public void notifyFilterEnableChanged(int type, boolean enable) {
        // Iterating from the end lets an observer unregister itself during the callback without
        // another observer being skipped.
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onFilterEnable(type, enable);
        }
    }

    public void notifyFilterArgChanged(int type, int index, String value) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onFilterArgChange(type, index, value);
        }
    }
}
