package org.webrtc.videoengine;

import android.util.Log;

/**
 * Stand-in for the camera capture class of the native media stack, which no registry serves and
 * which needs a device. It holds the flash light state the app sets and logs the state it is asked
 * to report, under the tag "VideoCaptureAndroid".
 */
public class VideoCaptureAndroid
{
  public static volatile boolean FlashSupported = true;
  public static volatile boolean FlashOn = false;

  public static void OnFlashLightStateChanged()
  {
    Log.i("VideoCaptureAndroid", "OnFlashLightStateChanged Supported=" + FlashSupported + " On=" + FlashOn);
  }
}
