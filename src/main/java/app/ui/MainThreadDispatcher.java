/*
 * Lets any thread post an Otto event that is delivered on the main thread, by queuing Bus.post on
 * a Handler bound to the main looper.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadDispatcher extends Bus {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void postToMainThread(final Object message) {
        this.mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                MainThreadDispatcher.this.post(message);
            }
        });
    }
}
