package com.drateno.advert.adapter.kit;

import com.drateno.b.e.a;
import com.drateno.b.e_2;
import com.drateno.d.a.c;

/** Marks the video ad as cached once its download has finished. */
class DownloadListener extends a
{
  @Override
  public void onStart(int startPos, boolean isNewTask, long totalLen, e_2 info, long remainLength)
  {
  }

  @Override
  public void onProgress(int id, int progress, long completed, long total) {
  }

  @Override
  public void onFinish(int code, String path) {
    c.b("Yodo1VideoAd"+"  下载完成 ： " + path);

    // Only a finished download (code 0) makes isReady() true and stops further loads; after a
    // failure a later load tries again.
    if (code == 0)
      Yodo1VideoAds.isVideoLoaded = true;
  }
}
