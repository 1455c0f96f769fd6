/*
 * Builds each of the three screens from its intent against the StubServer, lets background loads
 * settle, and draws each decor view into a PNG. The ringtone and wallpaper screens get entities
 * whose urls point at the stub server. The recommend screen is built twice: the first build
 * triggers the load into RecommendManager, and the second build, after the apps are kept, is the
 * one that is drawn.
 */
package com.talrevel.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talrevel.page.entity.Ringtone;
import com.talrevel.page.entity.Wallpaper;
import com.talrevel.page.ui.activity.RecommendActivity;
import com.talrevel.page.ui.activity.RingtoneDetailActivity;
import com.talrevel.page.ui.activity.WallpaperPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.RecommendManager;
import stubs.StubServer;

/**
 * Starts the app's three screens the way Android does, through their intents, against the
 * stand-in server, and writes a PNG of each under target/screens/.
 * Run: mvn -q -B test -Dtest=StartScreens -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartScreens {

    @Test
    public void start() throws Exception {
        // The same base serves every url below, so all three screens load only from the stub.
        String base = StubServer.start().base();

        Ringtone ringtone = new Ringtone();
        ringtone.title = "Jingle Bells";
        ringtone.size = "12 KB";
        ringtone.path = "/sdcard/Ringtones/bell.wav";
        ringtone.url = base + "/files/app/ringtones/bell.wav";
        Intent ringtoneIntent = new Intent(RuntimeEnvironment.getApplication(), RingtoneDetailActivity.class);
        ringtoneIntent.putExtra("ringtone_data", ringtone);
        write("ringtone", Robolectric.buildActivity(RingtoneDetailActivity.class, ringtoneIntent).setup().get());

        // The first pass only starts the load; the screen shows the apps once they are kept.
        Robolectric.buildActivity(RecommendActivity.class).setup();
        // Waits up to 100 rounds of 50 ms, about five seconds, for RecommendManager to hold the
        // app list.
        for (int i = 0; i < 100 && RecommendManager.getInstance().getApps() == null; i++) {
            Thread.sleep(50);
        }
        write("recommend", Robolectric.buildActivity(RecommendActivity.class).setup().get());

        Wallpaper wallpaper = new Wallpaper();
        wallpaper.url = base + "/files/app/wallpapers/snow.png";
        wallpaper.previewUrl = base + "/files/app/previews/snow.png";
        Intent wallpaperIntent = new Intent(RuntimeEnvironment.getApplication(), WallpaperPreviewActivity.class);
        wallpaperIntent.putExtra("page", wallpaper);
        write("wallpaper", Robolectric.buildActivity(WallpaperPreviewActivity.class, wallpaperIntent).setup().get());
    }

    /** Lets the screen's background loads land, then draws its window into target/screens/NAME.png. */
    private static void write(String name, Activity activity) throws Exception {
        // Twenty rounds of 50 ms, about one second, of sleeping and idling let posted image and
        // data loads reach the views before drawing.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        // 1080 by 1920 pixels matches the configured w360dp-h640dp at xxhdpi, which scales by 3:
        // 360 times 3 is 1080 and 640 times 3 is 1920.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run so the FileOutputStream can open.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wrote " + file.getPath());
    }
}
