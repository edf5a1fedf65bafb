/*
 * Keeps decoded bitmaps in one process-wide least-recently-used memory cache keyed by URL string.
 * getInstance creates the instance on first use, and the URL overloads convert the key to a string
 * and delegate to the String ones. If building the LruCache throws, MemoryCache_ stays null, so
 * every get returns null and every set does nothing.
 */
package tv.elrarex.bojo;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.net.URL;

public class ImageCache {
    /**
     * 8 * 1024 * 1024 = 8,388,608; since sizeOf returns bitmap bytes, this caps the cache at 8 MiB
     * of pixel data.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 8;
    private LruCache<String, Bitmap> MemoryCache_;
    private volatile static ImageCache instance = null;

    protected ImageCache() {
        try {
            MemoryCache_ = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, Bitmap bmp) {
                    return bmp.getByteCount();
                }
            };
        } catch(Exception ex) {
            MemoryCache_ = null;
	        Logger.e("LruCache : ", ex);
        }
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public void Flush() {
        if (MemoryCache_ != null) {
            MemoryCache_.evictAll();
        }
    }

    public Bitmap get(String key)
    {
        Bitmap bmp;

        if (key == null) {
            bmp = null;
        } else {
            if (MemoryCache_ == null) {
                bmp = null;
            } else {
                bmp = MemoryCache_.get( key );
            }
        }

        return bmp;
    };


    public Bitmap get( URL key )
    {
        Bitmap bitmap;
        if (key == null)
            bitmap = null;
        else {
            String url = key.toString();
            bitmap = get(url);
        }
        return bitmap;
    };


    public void set(String key, Bitmap bmp)
    {
        if (key != null && MemoryCache_ != null)
        {
            // A null bitmap removes the key; a non-null one is stored only when the key is absent,
            // so an existing bitmap is never overwritten.
            if (bmp == null)
                MemoryCache_.remove( key );
            else
            if (MemoryCache_.get( key ) == null)
                MemoryCache_.put( key, bmp );
        }
    };

    public void set(URL key, Bitmap bmp)
    {
        if (key != null)
        {
            String url = key.toString();
            set(url,bmp);
        }
    };

};
