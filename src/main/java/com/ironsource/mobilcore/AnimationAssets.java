package com.ironsource.mobilcore;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stickee's animation files. A stickee config ("stickeez_data") lists its files in
 * "animations": entries with "id", "filename" and "url". An animation is a zip that unpacks to a
 * folder named as the zip without ".zip": idle/, up/ and out/ frames, arrow.png and
 * drawable-DENSITY/bg.9.png; the close button ("handle-close") is a plain image.
 */
final class AnimationAssets {

    private AnimationAssets() {
    }

    /**
     * @return the entry of config's "animations" with this id, or null
     */
    static JSONObject getAnimation(JSONObject config, String id) {
        JSONArray animations = config.optJSONArray("animations");
        if (animations != null) {
            for (int i = 0; i < animations.length(); i++) {
                JSONObject animation = animations.optJSONObject(i);
                if (animation != null && id.equals(animation.optString("id"))) {
                    return animation;
                }
            }
        }
        return null;
    }

    /**
     * Off the main thread, downloads the files the config names: the "use-animation" and
     * "use-animation-right" zips into downloadDir, each unpacked into a folder in unpackDir, and the
     * "handle-close" image into unpackDir. Then onLoaded(all done) runs on the main thread.
     */
    static void downloadAnimation(final JSONObject offer, final String downloadDir, final String unpackDir,
                                  final WebUtils.LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded = false;
                try {
                    fetch(getAnimation(offer, offer.getString("use-animation")), downloadDir, unpackDir);
                    String rightId = offer.optString("use-animation-right");
                    if (!TextUtils.isEmpty(rightId)) {
                        fetch(getAnimation(offer, rightId), downloadDir, unpackDir);
                    }
                    JSONObject close = getAnimation(offer, "handle-close");
                    if (close != null) {
                        fetch(close, downloadDir, unpackDir);
                    }
                    loaded = true;
                } catch (Exception e) {
                    ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "Stickeez - animation download failed").send();
                }
                final boolean result = loaded;
                MobileCore.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        }).start();
    }

    private static void fetch(JSONObject animation, String downloadDir, String unpackDir) throws Exception {
        String filename = animation.getString("filename");
        if (filename.endsWith(".zip")) {
            File zip = new File(downloadDir, filename);
            WebUtils.downloadFile(animation.getString("url"), zip);
            unzip(zip, new File(unpackDir, filename.replace(".zip", "")));
            zip.delete();
        } else {
            WebUtils.downloadFile(animation.getString("url"), new File(unpackDir, filename));
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    WebUtils.copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
