package observable;

/** Told of each new value of an {@link Observable} it subscribed to. */
public interface ValueObserver<T> {
    void onChanged(T value);
}
