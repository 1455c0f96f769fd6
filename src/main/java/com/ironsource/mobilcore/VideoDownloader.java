package com.ironsource.mobilcore;

import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads an ad page's videos off the main thread.
 */
final class VideoDownloader {

    /**
     * Downloads each url of json's "data" array into downloadDir, as the url's last path segment
     * (the name the page plays it by), and moves it to videoDir. A video already in videoDir is
     * kept, marked as just used. The listener hears on the main thread whether all are there.
     */
    static void download(final JSONObject json, final String downloadDir, final String videoDir,
                         final WebUtils.CompletionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                JSONArray urls = json.optJSONArray("data");
                for (int i = 0; i < urls.length(); i++) {
                    String url = urls.optString(i);
                    try {
                        String name = Uri.parse(url).getLastPathSegment();
                        File video = new File(videoDir, name);
                        if (video.exists()) {
                            video.setLastModified(System.currentTimeMillis());
                        } else {
                            File downloaded = new File(downloadDir, name);
                            WebUtils.downloadFile(url, downloaded);
                            if (!downloaded.equals(video) && !downloaded.renameTo(video)) {
                                ok = false;
                            }
                        }
                    } catch (Exception e) {
                        ok = false;
                        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "VideoDownloader ## " + url).send();
                    }
                }
                final boolean allComplete = ok;
                MobileCore.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAllComplete(allComplete);
                    }
                });
            }
        }).start();
    }
}
