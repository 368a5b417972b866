/*
 * A lazily created singleton that holds a single RequestQueue built on the application context, so
 * the queue is not tied to whichever activity asks first. getInstance is synchronized, so two
 * threads cannot create two queues.
 */
package cdi.jlge.com.circuitosturisticos.Services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app; every screen sends its web service calls through it.
 */
public class VolleyRP {

    private static VolleyRP mVolleyRP;
    private RequestQueue queue;

    private VolleyRP(Context context){
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyRP getInstance(Context context){
        if(mVolleyRP == null){
            mVolleyRP = new VolleyRP(context);
        }
        return mVolleyRP;
    }

    public RequestQueue getRequestQueue(){
        return queue;
    }

    /**
     * The given queue is used; only when it is null does this fall back to the singleton's queue.
     */
    public static void addToQueue(Request request, RequestQueue queue, Context context, VolleyRP volley){
        if(queue == null){
            queue = volley.getRequestQueue();
        }
        queue.add(request);
    }
}
