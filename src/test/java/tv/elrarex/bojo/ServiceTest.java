package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.videoengine.VideoCaptureAndroid;

/** The service's side of the engine events and of the system broadcasts. */
public class ServiceTest extends AppTest
{
    private void idleFor(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aNetworkChangeIsSentAfterTheCpuLock() throws Exception
    {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppStart.idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertFalse(lastSent().contains("Network"));
        idleFor(5);
        assertFalse(lock.isHeld());
        JSONObject event = new JSONObject(lastSent());
        assertEquals("Network", event.getString("Type"));
        assertEquals(JoboReceiver.getLocalIpAddress(), event.getString("IP4"));
        assertFalse(event.getBoolean("Roaming"));
        assertEquals("WIFI", event.getString("Connection"));
    }

    @Test
    public void aShutdownSendsPowerOff() throws Exception
    {
        launch();
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        AppStart.idle();
        assertEquals("{\"Type\":\"Power\",\"State\":\"Off\"}", lastSent());
    }

    @Test
    public void bootStartsTheServiceOnlyBelowOreo()
    {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppStart.idle();
        assertNull(shadowOf(app).getNextStartedService());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try
        {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            AppStart.idle();
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(JoboSvc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void locationSettingsStartUpdatesAndEachFixIsSent() throws Exception
    {
        launch();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        engine("{\"Type\":\"LocationsSettings\",\"Interval\":60,\"Distance\":10}");
        assertEquals(60000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        AppStart.idle();
        JSONObject event = new JSONObject(lastSent());
        assertEquals("Location", event.getString("Type"));
        assertEquals(48.5, event.getDouble("Latitude"), 0);
        assertEquals(2.25, event.getDouble("Longitude"), 0);
        assertEquals(36.0, event.getDouble("Speed"), 0.001);

        engine("{\"Type\":\"LocationsSettings\",\"Interval\":0,\"Distance\":0}");
        int count = sent().size();
        shadowOf(lm).simulateLocation(fix);
        AppStart.idle();
        assertEquals(count, sent().size());

        // A service started again in the same process applies the same settings again.
        engine("{\"Type\":\"LocationsSettings\",\"Interval\":60,\"Distance\":10}");
        shadowOf(app).clearStartedServices();
        JoboSvc.JOBO_SERVICE.onDestroy();
        AppStart.startService(app, shadowOf(app).getNextStartedService());
        engine("{\"Type\":\"LocationsSettings\",\"Interval\":60,\"Distance\":10}");
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void idleWakeHoldsTheCpuFor30Seconds() throws Exception
    {
        launch();
        engine("{\"Type\":\"Idle\",\"Sleep\":\"wake\"}");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        idleFor(20);
        engine("{\"Type\":\"Idle\",\"Sleep\":\"WAKE\"}");
        assertEquals(lock, ShadowPowerManager.getLatestWakeLock());
        idleFor(10);
        assertFalse(lock.isHeld());
        engine("{\"Type\":\"Idle\",\"Sleep\":\"wake\"}");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void openUrlGoesToTheBrowserOrTheHelpPage() throws Exception
    {
        launch();
        JoboCallback.Session_ = "s1";
        engine("{\"Type\":\"OpenUrl\",\"Url\":\"/admin/media.jobo?x=1\",\"LocalHost\":true}");
        assertEquals("http://127.0.0.1:8080/admin/media.jobo?x=1&session=s1", openedUrl());
        engine("{\"Type\":\"OpenUrl\",\"Url\":\"https://www.service.example/help/\",\"InApp\":true}");
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(JoboSetupActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://www.service.example/help/?hl=1", help.getStringExtra("Url"));
        assertEquals("Help", help.getStringExtra("Title"));
    }

    @Test
    public void flashLightAndSpeakerEventsReachTheDevice() throws Exception
    {
        launch();
        engine("{\"Type\":\"WebCam.FlashLight\",\"Action\":\"Get\"}");
        assertTrue(logged("VideoCaptureAndroid", "OnFlashLightStateChanged"));
        engine("{\"Type\":\"WebCam.FlashLight\",\"Action\":\"Set\",\"State\":true}");
        assertTrue(VideoCaptureAndroid.FlashOn);
        VideoCaptureAndroid.FlashSupported = false;
        engine("{\"Type\":\"WebCam.FlashLight\",\"Action\":\"Set\",\"State\":false}");
        VideoCaptureAndroid.FlashSupported = true;
        assertTrue(VideoCaptureAndroid.FlashOn);
        VideoCaptureAndroid.FlashOn = false;

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        engine("{\"Type\":\"Microphon.OnSpeakerStateChanged\",\"State\":false}");
        assertFalse(audio.isSpeakerphoneOn());
        engine("{\"Type\":\"WebCam.OnSpeakerStateChanged\",\"State\":true}");
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void setupEventsOpenTheAdminPagesAndCloseTheWizard() throws Exception
    {
        launch();
        JoboCallback.Session_ = "s1";
        engine("{\"Type\":\"OpenSetupUI\",\"Page\":\"plugins\"}");
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8080/admin/setup/plugins/plugins.jobo?session=s1", setup.getStringExtra("Url"));
        assertEquals("Plugins", setup.getStringExtra("Title"));
        engine("{\"Type\":\"OpenSetupUI\",\"Page\":\"requests\"}");
        setup = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8080/admin/setup/accounts/accounts.jobo?session=s1&type=pend", setup.getStringExtra("Url"));
        assertEquals("Users", setup.getStringExtra("Title"));
        engine("{\"Type\":\"OpenSetupUI\",\"Page\":\"connections\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        engine("{\"Type\":\"OpenSetupUI\"}");
        assertEquals("http://127.0.0.1:8080/admin/setup/settings/index.jobo?session=s1", openedUrl());

        JoboSetupActivity wizard = org.robolectric.Robolectric.buildActivity(JoboSetupActivity.class,
            new Intent().putExtra("Url", "http://127.0.0.1:8080/a").putExtra("Title", "T").putExtra("Subtitle", "S")).setup().get();
        engine("{\"Type\":\"CloseWizardUI\"}");
        assertTrue(wizard.isFinishing());
        assertNull(JoboSetupActivity.Singleton_);
    }

    @Test
    public void aDescriptionOnlyNotifyIsATrayNotificationWhoseTapAnswers() throws Exception
    {
        launch();
        engine("{\"Type\":\"ShowNotify\",\"Id\":\"n1\",\"Desc\":\"New message\",\"Button1EventType\":\"Chat.Open\",\"ShowNotify\":true}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Jobo.TV", shadowOf(n).getContentTitle());
        assertEquals("New message", shadowOf(n).getContentText());
        assertNull(shadowOf(app).getNextStartedActivity());
        n.contentIntent.send();
        AppStart.idle();
        JSONObject answer = new JSONObject(lastSent());
        assertEquals("Chat.Open", answer.getString("Type"));
        assertEquals("n1", answer.getString("Id"));

        engine("{\"Type\":\"ShowNotify\",\"Id\":\"n2\"}");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
