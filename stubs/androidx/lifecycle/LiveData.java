// Stand-in for AndroidX lifecycle's LiveData: holds a value and tells forever-observers of it and of each change.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveData<T> {
    private final List<Observer<? super T>> observers = new ArrayList<>();
    private boolean hasValue;
    private T value;

    public LiveData() {}

    public LiveData(T value) {
        this.value = value;
        this.hasValue = true;
    }

    public void observeForever(Observer<? super T> observer) {
        T current;
        synchronized (this) {
            observers.add(observer);
            if (!hasValue) return;
            current = value;
        }
        observer.onChanged(current);
    }

    public synchronized void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }

    protected void setValue(T newValue) {
        List<Observer<? super T>> targets;
        synchronized (this) {
            value = newValue;
            hasValue = true;
            targets = new ArrayList<>(observers);
        }
        for (Observer<? super T> observer : targets) {
            observer.onChanged(newValue);
        }
    }

    public synchronized T getValue() {
        return value;
    }
}
