package observable;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import subscription.Subscription;

/**
 * A value that tells its observers when it changes, on the main thread: a change made on another
 * thread reaches them through the main looper, unless they unsubscribed in between. Subscribing
 * does not deliver the current value: only later changes reach the observer.
 */
public class Observable<T> {
    public volatile T value;
    public final Class<T> type;
    private final CopyOnWriteArrayList<ValueObserver<T>> observers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public Observable(T value) {
        this.value = value;
        this.type = (Class<T>) value.getClass();
    }

    public static <T> Observable<T> of(T value) {
        return new Observable<>(value);
    }

    public T get() {
        return value;
    }

    /** Stores the value and tells every observer, unless it equals the current one. */
    public void set(T newValue) {
        if (Objects.equals(value, newValue)) {
            return;
        }
        value = newValue;
        for (ValueObserver<T> observer : observers) {
            deliver(observer, newValue);
        }
    }

    private void deliver(final ValueObserver<T> observer, final T newValue) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observer.onChanged(newValue);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (observers.contains(observer)) {
                    observer.onChanged(newValue);
                }
            }
        });
    }

    public T getValue() { return get(); }
    public void setValue(T newValue) { set(newValue); }
    public T current() { return get(); }
    public void publish(T newValue) { set(newValue); }
    public void update(T newValue) { set(newValue); }

    public int getInt() { return (Integer) value; }
    public void setInt(int newValue) { set(type.cast(newValue)); }
    public float getFloat() { return (Float) value; }
    public void setFloat(float newValue) { set(type.cast(newValue)); }
    public void setPercentage(float newValue) { setFloat(newValue); }
    public boolean getBoolean() { return (Boolean) value; }
    public void setBoolean(boolean newValue) { set(type.cast(newValue)); }

    public Subscription subscribe(final ValueObserver<T> observer) {
        observers.add(observer);
        return new Subscription() {
            @Override
            public void unsubscribe() {
                observers.remove(observer);
            }
        };
    }
}
