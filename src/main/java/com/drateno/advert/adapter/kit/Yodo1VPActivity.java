/*
 * Shows one cached video ad full screen in the orientation the intent gives, and finishes when
 * playback completes or when the cache holds no file.
 */
package com.drateno.advert.adapter.kit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the cached video ad in the orientation it is given, then closes; the next ad must be
 * loaded again.
 */
public class Yodo1VPActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A missing extra or any value other than portrait gives landscape.
    int orientation = getIntent().getIntExtra("orientation", Configuration.ORIENTATION_LANDSCAPE);
    setRequestedOrientation(orientation == Configuration.ORIENTATION_PORTRAIT
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    VideoView videoView = new VideoView(this);
    setContentView(videoView);
    File[] creatives = SDKFactory.cacheDir(this, "Yodo1VideoAd").listFiles();
    // Cleared before the empty check, so the loaded flag is off after every start, whether or not
    // anything plays.
    Yodo1VideoAds.isVideoLoaded = false;
    if (creatives == null || creatives.length == 0) {
      finish();
      return;
    }
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        finish();
      }
    });
    // listFiles returns files in no set order, so when the cache holds several files any one of
    // them may play.
    videoView.setVideoPath(creatives[0].getAbsolutePath());
    videoView.start();
  }
}
