/*
 * Checks rules the app relies on apart from its screens: unpacking, resource setup, persisted
 * settings, location choice, the picture cache, renderer fitting, event field parsing, orientation
 * snapping and how the main screen treats duplicate or failed events. Most tests build the class
 * under test directly on the application context. The last test uses launch() and engine() like
 * the screen tests. Static settings and flags are reset between steps where a test depends on
 * fresh values.
 */
package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The rules the jobs rest on, apart from the screens. */
public class RulesTest extends AppTest
{
    @Test
    public void unzippingSkipsEntriesThatLeaveTheTarget() throws Exception
    {
        File dir = new File(app.getCacheDir(), "unzip");
        File zip = new File(app.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // A ../ entry would land beside the target directory; only the two files under
            // Jobo.TV/ may be written.
            out.putNextEntry(new ZipEntry("../outside.js"));
            out.write(1);
            out.putNextEntry(new ZipEntry("Jobo.TV/"));
            out.putNextEntry(new ZipEntry("Jobo.TV/start.js"));
            out.write(2);
            out.putNextEntry(new ZipEntry("Jobo.TV/web/index.html"));
            out.write(3);
        }
        // The archive as a whole still counts as unpacked; the target path is given with a
        // trailing separator.
        assertTrue(new Decompress(dir.getPath() + File.separator).unzip(zip.getPath()));
        assertTrue(new File(dir, "Jobo.TV/start.js").isFile());
        assertTrue(new File(dir, "Jobo.TV/web/index.html").isFile());
        assertFalse(new File(app.getCacheDir(), "outside.js").exists());
        // A missing archive returns false.
        assertFalse(new Decompress(dir.getPath() + File.separator).unzip(zip.getPath() + ".missing"));
    }

    @Test
    public void resourcesAreUnpackedAgainOnlyForANewVersionOrAReset()
    {
        JoboRsrc rsrc = new JoboRsrc(app);
        // Setting up twice with no reset succeeds both times.
        assertTrue(rsrc.Setup(false));
        assertTrue(rsrc.Setup(false));
        // A deleted start.js is not restored without a reset, but Setup(true) unpacks it again.
        assertTrue(startJs().delete());
        assertTrue(rsrc.Setup(false));
        assertFalse(startJs().exists());
        assertTrue(rsrc.Setup(true));
        assertTrue(startJs().isFile());
        assertTrue(startJs().delete());
        // Storing an older lastRunVersionCode of 1 makes the next Setup(false) unpack again, as
        // for a new version.
        app.getSharedPreferences("Jobo.TV", 0).edit().putLong("lastRunVersionCode", 1).commit();
        assertTrue(rsrc.Setup(false));
        assertTrue(startJs().isFile());
    }

    @Test
    public void menuChoicesOutliveTheActivity() throws Exception
    {
        ActivityController<JoboActivity> c = Robolectric.buildActivity(JoboActivity.class).create();
        // The choices are set while an activity exists; after destroy and resetStatics, a new
        // JoboSettings reads them back, and SHOW_OFFLINE_SERVERS, never set here, reads true.
        JoboSettings.SHOW_QUICK_LINKS = true;
        JoboSettings.SHOW_OFFLINE_USERS = false;
        c.destroy();
        resetStatics();
        new JoboSettings(app);
        assertTrue(JoboSettings.SHOW_QUICK_LINKS);
        assertFalse(JoboSettings.SHOW_OFFLINE_USERS);
        assertTrue(JoboSettings.SHOW_OFFLINE_SERVERS);
    }

    private static Location fix(String provider, long time, float accuracy)
    {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void aLocationFixReplacesTheLastOnlyWhenItIsBetter()
    {
        JoboLocation location = new JoboLocation(null);
        // Worked cases against a GPS fix at 100000 ms with accuracy 50, using 60000 ms as the age
        // limit.
        location.GPS_LOCATION_TIMEOUT = 60000;
        String gps = LocationManager.GPS_PROVIDER;
        Location current = fix(gps, 100000, 50);
        // Any fix beats none.
        assertTrue(location.isBetterLocation(current, null));
        // 70000 ms newer is past the limit, so it wins despite accuracy 500.
        assertTrue(location.isBetterLocation(fix("network", 170000, 500), current));
        // 70000 ms older loses even at accuracy 5.
        assertFalse(location.isBetterLocation(fix(gps, 30000, 5), current));
        // Slightly older but more accurate wins.
        assertTrue(location.isBetterLocation(fix("network", 90000, 10), current));
        // Newer and 150 worse from the same provider wins; from another provider it loses, and 250
        // worse loses even from the same provider.
        assertTrue(location.isBetterLocation(fix(gps, 110000, 200), current));
        assertFalse(location.isBetterLocation(fix("network", 110000, 200), current));
        assertFalse(location.isBetterLocation(fix(gps, 110000, 300), current));
    }

    @Test
    public void thePictureCacheHoldsEightMegabytesOfTheLatestPictures()
    {
        ImageCache cache = ImageCache.getInstance();
        for (String key : new String[] { "a", "b", "c" })
            cache.set(key, Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        assertNotNull(cache.get("c"));
    }

    @Test
    public void theRendererRectangleFitsTheFrameInTheWindow()
    {
        Rect wide = new Rect(0, 0, 200, 100);
        // Worked: a square frame (ratio 1.0) in a 200x100 window is full height and 100/200 = 0.5
        // wide; Center places it from 0.25 to 0.75, and the other alignments place it against
        // either edge.
        assertEquals(new RectF(0.25f, 0f, 0.75f, 1f), Utils.CalculateRelativeRect(wide, 1.0, Utils.Alignment.Center));
        assertEquals(new RectF(0.5f, 0f, 1f, 1f), Utils.CalculateRelativeRect(wide, 1.0, Utils.Alignment.BottomRight));
        assertEquals(new RectF(0f, 0f, 0.5f, 1f), Utils.CalculateRelativeRect(wide, 1.0, Utils.Alignment.TopLeft));
        Rect tall = new Rect(0, 0, 100, 200);
        // In a 100x200 window the square frame is full width and half height, so BottomLeft puts
        // it in the lower half; a ratio of 0.5 matches the window and fills it.
        assertEquals(new RectF(0f, 0.5f, 1f, 1f), Utils.CalculateRelativeRect(tall, 1.0, Utils.Alignment.BottomLeft));
        assertEquals(new RectF(0f, 0f, 1f, 1f), Utils.CalculateRelativeRect(tall, 0.5, Utils.Alignment.TopRight));
    }

    @Test
    public void eventFieldsOfAnotherTypeCountAsMissing() throws Exception
    {
        // Name is a number, Sticky a string and Desc null, so each is treated as absent.
        NotifyParams p = new NotifyParams(new JSONObject("{\"Type\":\"ShowNotify\",\"Name\":5,\"Sticky\":\"true\",\"Desc\":null}"));
        assertNull(p.Name);
        assertNull(p.Desc);
        assertFalse(p.Sticky);
        // A null event gives an empty Type instead of failing.
        assertEquals("", new NotifyParams(null).Type);
        // getLong parses a numeric string, and falls back to the given default when the string is
        // not a number.
        assertEquals(7L, Utils.getLong(new JSONObject("{\"n\":\"7\"}"), "n"));
        assertEquals(3L, Utils.getLong(new JSONObject("{\"n\":\"x\"}"), "n", 3L));
    }

    @Test
    public void theOrientationSnapsToQuarterTurns()
    {
        JoboOrientationListener listener = new JoboOrientationListener(app);
        // Pairs of raw angle and expected snap: the nearest multiple of 90, with 45 going up to 90
        // and 340 wrapping to 0.
        int[][] cases = { { 100, 90 }, { 45, 90 }, { 200, 180 }, { 250, 270 }, { 340, 0 }, { 10, 0 } };
        for (int[] c : cases)
        {
            listener.onOrientationChanged(c[0]);
            assertEquals("at " + c[0], c[1], JoboOrientationListener.GetCurrentOrientation());
        }
    }

    @Test
    public void aPromptOnScreenKeepsTheNextOneOutAndConnectedUsersKeepTheirRowsOnAFailedList() throws Exception
    {
        launch();
        // While a prompt is marked as shown, a further ShowNotify starts no activity.
        NotifyActivity.VisibleActivity = true;
        engine("{\"Type\":\"ShowNotify\",\"Button1EventType\":\"A\",\"Button2EventType\":\"B\"}");
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());

        engine("{\"Type\":\"ConnectionManager.OnGetUsers\",\"Data\":{\"OK\":true,\"Active\":[{\"Id\":7,\"Addr\":\"b@x\",\"Name\":\"Bob\",\"Img\":\"\",\"Restricted\":false}]}}");
        // A failed user list leaves the earlier rows in place.
        engine("{\"Type\":\"ConnectionManager.OnGetUsers\",\"Data\":{\"OK\":false}}");
        assertEquals("[Connected users |, Bob | b@x |]", mainRows().toString());
        // A disconnect for an id not in the list changes nothing.
        engine("{\"Type\":\"ConnectionManager.OnDisconnect\",\"Data\":{\"Id\":99,\"Name\":\"X\",\"Admin\":true}}");
        assertEquals("[Connected users |, Bob | b@x |]", mainRows().toString());
    }
}
