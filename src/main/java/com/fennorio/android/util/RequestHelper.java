/*
 * Lazily builds one shared instance that holds a Volley request queue and an ImageLoader. The
 * loader's image cache is an LruCache sized in kilobytes. Callers get the instance through
 * getInstance, then queue requests with addToRequest or fetch images through getImageLoader, as
 * Utils.setImageBitmap does.
 */
package com.fennorio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue and image loader. Images are kept in an in-memory cache
 * of an eighth of the heap.
 */
public class RequestHelper {

    private static RequestHelper mInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private RequestHelper(Context context) {
        // Passing the application context means the queue does not hold the calling Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // The limit and sizeOf both count kilobytes. With a 256 MB heap, maxMemory / 1024 / 8 =
        // 32768 KB, and a 1000x1000 ARGB_8888 bitmap counts as 3906 KB.
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized stops two threads from both seeing null and each building a queue. Only the
     * first call's context is used; later contexts are ignored.
     */
    public static synchronized RequestHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestHelper(context);
        }
        return mInstance;
    }

    public void addToRequest(Request<?> request) {
        mRequestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
