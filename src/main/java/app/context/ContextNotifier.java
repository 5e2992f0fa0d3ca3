/*
 * Keeps the latest Context and hands it to listeners: setContext pushes it to every registered
 * listener, and addListener gives a late listener the current one at once.
 */
package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextNotifier {
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();
    private volatile Context context;

    public final void addListener(ContextListener contextListener) {
        // Reads the volatile field once, so the null check and the callback use the same value
        // even if clearContext runs in between.
        Context context = this.context;
        if (context != null) {
            contextListener.onContextAvailable(context);
        }
        this.listeners.add(contextListener);
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void setContext(Context context) {
        this.context = context;
        for (ContextListener listener : this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
