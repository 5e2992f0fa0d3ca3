package queue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** One Volley queue for the whole app, made from the application context. */
public final class RequestQueueProvider {
    private static RequestQueueProvider instance;
    private final RequestQueue requestQueue;

    /**
     * The application context keeps the queue from holding an activity after it ends.
     */
    private RequestQueueProvider(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so two first callers cannot build two queues; after the first call the context
     * passed is ignored.
     */
    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    /**
     * The queue is app-wide, so a request outlives the screen that added it unless cancelled by
     * its tag.
     */
    public <T> void add(Request<T> request) {
        requestQueue.add(request);
    }

    /** Drops the requests tagged with this tag: their answers are no longer delivered. */
    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }
}
