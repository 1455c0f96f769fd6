/*
 * Decodes the image file named by the "save_path" extra into the preview, and on the button click
 * streams that same file to WallpaperManager. Only a successful set returns RESULT_OK and closes
 * the screen, while a failure shows a toast and keeps the screen open.
 */
package com.talrevel.page.ui.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrevel.page.newyear.R;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Shows a saved wallpaper ("save_path") and sets it as the device wallpaper, returning OK. Leaving
 * without setting returns no result.
 */
public class WallpaperSettingsActivity extends Activity {

    private String savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_settings);
        savePath = getIntent().getStringExtra("save_path");
        ImageView image = findViewById(R.id.iv_wp_setting);
        // decodeFile gives null for a file it cannot decode, which leaves the preview empty.
        image.setImageBitmap(BitmapFactory.decodeFile(savePath));
        findViewById(R.id.btn_set_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWallpaper();
            }
        });
    }

    private void applyWallpaper() {
        try {
            InputStream in = new FileInputStream(savePath);
            try {
                WallpaperManager.getInstance(this).setStream(in);
            } finally {
                // Closed in finally so the file is released even when setStream throws.
                in.close();
            }
            // Reached only after setStream returned without an exception.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, R.string.wallpaper_set_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
