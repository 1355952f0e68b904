// Stand-in for AndroidX lifecycle's LiveData: holds the value it was made with and hands it to each forever-observer.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveData<T> {
    private final List<Observer<? super T>> observers = new ArrayList<>();
    private final T value;

    public LiveData(T value) {
        this.value = value;
    }

    public void observeForever(Observer<? super T> observer) {
        synchronized (this) {
            observers.add(observer);
        }
        observer.onChanged(value);
    }

    public synchronized void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }
}
