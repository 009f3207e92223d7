/*
 * A process-wide singleton, created lazily from the first Context passed in; later calls ignore
 * their argument. The Volley queue is built on first use from the application context, so it
 * outlives any activity, and every request added through addToRequestQueue is tagged before it is
 * queued. Scroll position and mode are static, so they are shared across the process whether or
 * not the instance exists.
 */
package app.guide.ui;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, plus the scroll position and mode shared by the
 * on-air pages. Premium and subscription answer unpaid.
 */
public class CacheManager {

    private static CacheManager instance;
    private static int scrollPosition;
    private static int mode;

    private final Context appContext;
    private RequestQueue requestQueue;
    private boolean premium;
    private boolean subscription;

    /**
     * Only the application context is kept, so holding the singleton does not keep an activity
     * alive.
     */
    private CacheManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * synchronized, so two threads calling this for the first time at once cannot create two
     * instances.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null)
            instance = new CacheManager(context);
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * The queue is created on the first call and the same queue is returned on every later call.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(appContext);
        return requestQueue;
    }

    /**
     * The tag is set before the request is queued, so Volley's cancelAll(tag) can later cancel all
     * requests that share the tag.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Static: a single value for the whole process, which getScrollPosition reads back.
     */
    public static void setScrollPosition(int position) {
        scrollPosition = position;
    }

    public static int getScrollPosition() {
        return scrollPosition;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean hasSubscription() {
        return subscription;
    }

    /** For tests only: the app itself never sets these, so it always runs unpaid. */
    public void setPaidForTest(boolean premium, boolean subscription) {
        this.premium = premium;
        this.subscription = subscription;
    }
}
