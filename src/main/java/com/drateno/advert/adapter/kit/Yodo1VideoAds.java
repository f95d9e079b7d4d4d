/*
 * Shows, checks and loads a video ad through shared static state: loadYodo1Video hands a
 * DownloadListener to SDKFactory on a background thread, the listener sets isVideoLoaded when the
 * download finishes, isReady reports that flag, and showVideoAds opens Yodo1VPActivity with the
 * current orientation.
 */
package com.drateno.advert.adapter.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.drateno.d.a.c;

public class Yodo1VideoAds
{
  public static Yodo1VideoCallback yodo1VideoCallback;

  public static void setYodo1VideoCallback(Yodo1VideoCallback callback)
  {
    yodo1VideoCallback = callback;
  }

  /**
   * Never reset in the shown code, so once true every later load returns early.
   */
  static boolean isVideoLoaded = false;

  public static void showVideoAds(Activity activity)
  {
    Intent intent = new Intent(activity, Yodo1VPActivity.class);
    intent.putExtra("orientation", activity.getResources().getConfiguration().orientation);
    activity.startActivity(intent);
  }


  public static boolean isReady()
  {
    return isVideoLoaded;
  }

  public static void loadYodo1Video(final Context context)
  {
    if (isVideoLoaded) {
      c.b("Yodo1VideoAd  本地已有缓存的广告，忽略本次下载");
      return;
    }
    // The two-second pause and the SDKFactory call run off the caller's thread, so this method
    // returns at once.
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          Thread.sleep(2000L);
          new SDKFactory("Yodo1VideoAd", new DownloadListener(), context).getResourceDir();
        } catch (Exception e) {
          c.b("Yodo1VideoAd  获得缓存目录失败,");
          e.printStackTrace();
        }
      }
    }).start();
  }
}
