/*
 * Draws the image clipped to the largest circle that fits the view, centred in it. loadUrl starts
 * a background task that takes the picture from the shared ImageCache or else downloads it, scales
 * it to 256 by 256 and caches that copy. The result is set on the UI thread, and any failure keeps
 * the picture already shown.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that draws its picture clipped to a circle, and can show a picture fetched from a
 * URL.
 */
public class RoundedImageView extends ImageView
{
    /**
     * One path is kept and rebuilt on each draw, so no path is allocated per frame.
     */
    private final Path clip_ = new Path();

    public RoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Rebuilt on every draw because the view's size can change between draws.
        clip_.reset();
        // The radius is half the shorter side: a 200 by 100 view clips to a circle centred at
        // (100, 50) with radius 50.
        clip_.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip_);
        super.onDraw(canvas);
    }

    /**
     * Fetches the picture off the UI thread, through ImageCache as the adapters do, and shows it. A
     * failure is logged and leaves the current picture.
     */
    public void loadUrl(String url)
    {
        new DownloadImageTask().execute(url);
    }

    private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... urls)
        {
            Bitmap bitmap = null;
            try
            {
                ImageCache cache = ImageCache.getInstance();
                // A cache hit skips the network entirely.
                bitmap = cache.get(urls[0]);
                if (bitmap == null)
                {
                    HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                    // Connecting and reading each give up after 7 seconds, which ends in the
                    // catch.
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(7000);
                    InputStream is = new BufferedInputStream(conn.getInputStream());
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    // The scaled copy is the one cached, so a later hit returns a 256 by 256
                    // picture too.
                    bitmap = Bitmap.createScaledBitmap(bmp, 256, 256, true);
                    cache.set(urls[0], bitmap);
                }
            }
            catch (Exception e)
            {
                Logger.e("RoundedImageView.DownloadImageTask : ", e);
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp)
        {
            // Runs on the UI thread. A null result from the catch leaves the current picture.
            if (bmp != null)
                setImageBitmap(bmp);
        }
    }
}
