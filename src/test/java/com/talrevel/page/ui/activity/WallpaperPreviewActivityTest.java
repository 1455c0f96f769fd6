/*
 * Drives WallpaperPreviewActivity under Robolectric against the local StubServer. Each test builds
 * the screen from a Wallpaper put in the intent under "page" and reads its state back mostly
 * through the footer button's text. Background work is awaited by sleeping and then idling the
 * main looper, so that posted results reach the views. Saved files are found through
 * WallpaperFiles.getSavedPath. WallpaperSettingsActivity is built as its own activity, and its
 * result is handed back to the preview's shadow by hand.
 */
package com.talrevel.page.ui.activity;

import static com.talrevel.page.ui.activity.RingtoneDetailActivityTest.alive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.talrevel.page.entity.Wallpaper;
import com.talrevel.page.newyear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;
import unnamed.WallpaperFiles;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPreviewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer server = StubServer.start();
    /**
     * Every wallpaper url is this prefix plus a path, so saved(url) must add the same prefix to
     * look up the same stored file.
     */
    private final String base = app.getString(R.string.server_url);

    /**
     * A null localPath gives a wallpaper with nothing local yet; the preview url is always the
     * snow preview, and setup() takes the activity through create, start and resume.
     */
    private WallpaperPreviewActivity open(String url, String localPath) {
        Wallpaper w = new Wallpaper();
        w.url = base + url;
        w.previewUrl = base + "/files/app/previews/snow.png";
        w.localPath = localPath;
        Intent intent = new Intent(app, WallpaperPreviewActivity.class).putExtra("page", w);
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, intent).setup().get();
    }

    private static String footer(Activity a) {
        return ((Button) a.findViewById(R.id.btn_footer)).getText().toString();
    }

    /** Runs the main looper until the download ends; returns the footer's words as they came. */
    private static List<String> finish(Activity a) throws InterruptedException {
        List<String> shown = new ArrayList<String>();
        // Polls while the downloader thread is alive, and at least once even if it has already
        // ended; 500 rounds of 10 ms cap the wait at about five seconds.
        for (int i = 0; i < 500 && (alive("WallpaperDownloader") || shown.isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown.add(footer(a));
        }
        // A last idle after the thread ends runs whatever it posted last, so the list's final
        // entry is the settled footer.
        shadowOf(Looper.getMainLooper()).idle();
        shown.add(footer(a));
        return shown;
    }

    private String saved(String url) {
        return WallpaperFiles.getSavedPath(app, base + url);
    }

    @Test
    public void previewLoadsAndFooterShowsSavedByLocalPath() throws Exception {
        WallpaperPreviewActivity a = open("/files/app/wallpapers/snow.png", null);
        ImageView preview = (ImageView) a.findViewById(R.id.iv_wp_preview);
        // The preview image arrives through the looper, so this polls up to about five seconds
        // until a drawable is set.
        for (int i = 0; i < 500 && preview.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Width 12 is what the test expects of the served preview image, showing the preview url
        // rather than the wallpaper url was drawn.
        assertEquals(12, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals("Download", footer(a));
        a.onBackPressed(); // no download to cancel
        assertTrue(a.isFinishing());

        // A non-null localPath means the wallpaper counts as already on disk, so the footer offers
        // setting it and passes that path on as "save_path".
        WallpaperPreviewActivity local = open("/files/app/wallpapers/snow.png", "/sdcard/snow.png");
        assertEquals("Set wallpaper", footer(local));
        local.findViewById(R.id.btn_footer).performClick();
        Intent settings = shadowOf(local).getNextStartedActivity();
        assertEquals(WallpaperSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("/sdcard/snow.png", settings.getStringExtra("save_path"));
    }

    @Test
    public void downloadShowsProgressAndSavesTheFile() throws Exception {
        // The /slow path still stores the same bytes as files/app/wallpapers/snow.png, which the
        // comparison below checks.
        String url = "/slow/files/app/wallpapers/snow.png";
        WallpaperPreviewActivity a = open(url, null);
        a.findViewById(R.id.btn_footer).performClick();
        List<String> shown = finish(a);
        // At least one sampled footer must have shown a percentage while the download ran.
        assertTrue(shown.toString(), shown.toString().contains("%"));
        assertEquals("Set wallpaper", shown.get(shown.size() - 1));
        assertArrayEquals(Files.readAllBytes(server.file("files/app/wallpapers/snow.png").toPath()),
                Files.readAllBytes(new java.io.File(saved(url)).toPath()));
        // A new preview for the same url finds the saved file and skips straight to "Set
        // wallpaper".
        assertEquals("Set wallpaper", footer(open(url, null)));
    }

    @Test
    public void upCancelsARunningDownloadAndAFailedOneIsNotSaved() throws Exception {
        String url = "/slow/files/app/wallpapers/lantern.png";
        WallpaperPreviewActivity a = open(url, null);
        a.findViewById(R.id.btn_footer).performClick();
        // Waits until the footer shows a percentage, so Up is pressed while the download is still
        // running.
        for (int i = 0; i < 500 && !footer(a).endsWith("%"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // android.R.id.home is the action bar's Up item.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
        // Draining the downloader before checking ensures an interrupted download left no saved
        // file.
        finish(a);
        assertNull(saved(url));

        String missing = "/files/app/wallpapers/missing.png";
        WallpaperPreviewActivity failed = open(missing, null);
        failed.findViewById(R.id.btn_footer).performClick();
        finish(failed);
        // Exactly one request shows the failed download was not retried, and the footer falls back
        // to "Download".
        assertEquals(1, server.received(missing).size());
        assertEquals("Download", footer(failed));
        assertNull(saved(missing));
    }

    @Test
    public void settingsSetsTheSavedWallpaperAndOkClosesThePreview() throws Exception {
        String url = "/files/app/wallpapers/lantern.png";
        WallpaperPreviewActivity a = open(url, null);
        a.findViewById(R.id.btn_footer).performClick();
        finish(a);
        ShadowActivity preview = shadowOf(a);

        // With the file saved, the footer now starts the settings screen for a result.
        a.findViewById(R.id.btn_footer).performClick();
        ShadowActivity.IntentForResult left = preview.getNextStartedActivityForResult();
        assertEquals(saved(url), left.intent.getStringExtra("save_path"));
        WallpaperSettingsActivity s = Robolectric.buildActivity(WallpaperSettingsActivity.class, left.intent)
                .setup().get();
        // Backing out of settings returns a non-OK result, which must leave the preview open.
        s.onBackPressed();
        preview.receiveResult(left.intent, shadowOf(s).getResultCode(), null);
        assertFalse(a.isFinishing());

        a.findViewById(R.id.btn_footer).performClick();
        Intent intent = preview.getNextStartedActivityForResult().intent;
        s = Robolectric.buildActivity(WallpaperSettingsActivity.class, intent).setup().get();
        s.findViewById(R.id.btn_set_wallpaper).performClick();
        // 40 is the width the test expects of lantern.png once it is set as the system wallpaper.
        assertEquals(40, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
                .getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Passing RESULT_OK back makes the preview finish with RESULT_OK as its own result.
        preview.receiveResult(intent, shadowOf(s).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, preview.getResultCode());
    }
}
