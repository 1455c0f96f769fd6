/*
 * Previews a wallpaper passed in the "page" extra and drives one footer button from whether it is
 * saved. A saved wallpaper has a local path or a saved file found from its url. The button then
 * shows full progress and opens the settings screen with that path, using request code 11. An
 * unsaved wallpaper starts a download instead. A RESULT_OK from settings is passed back to the
 * caller and closes this screen. Leaving by back or home cancels the latest download task.
 */
package com.talrevel.page.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.talrevel.page.entity.Wallpaper;
import com.talrevel.page.newyear.R;
import com.talrevel.page.ui.view.ProgressButton;
import com.talrevel.page.ui.views.ScaleImageView;

import unnamed.ImageLoader;
import unnamed.WallpaperDownloader;
import unnamed.WallpaperFiles;

public class WallpaperPreviewActivity extends AppCompatActivity {

    private ScaleImageView previewImage;
    private ProgressButton footerButton;
    private Wallpaper wallpaper;
    /**
     * Null until the first download tap. Each later tap replaces it, so only the newest task is
     * cancelled on back.
     */
    private WallpaperDownloader.DownloadTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_preview);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }
        wallpaper = getIntent().getParcelableExtra("page");
        previewImage = findViewById(R.id.iv_wp_preview);
        loadPreviewImage();
        footerButton = findViewById(R.id.btn_footer);
        // 100 marks a wallpaper already on disk and 0 one not yet saved.
        footerButton.setProgress(isSaved() ? 100 : 0);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSaved()) {
                    Intent intent = new Intent(WallpaperPreviewActivity.this, WallpaperSettingsActivity.class);
                    // The wallpaper's own localPath is preferred. The path looked up from the url
                    // is the fallback.
                    intent.putExtra("save_path", !TextUtils.isEmpty(wallpaper.localPath) ? wallpaper.localPath : WallpaperFiles.getSavedPath(
                            WallpaperPreviewActivity.this, wallpaper.url));
                    startActivityForResult(intent, 11);
                } else {
                    downloadTask = new WallpaperDownloader.DownloadTask(
                            WallpaperPreviewActivity.this, footerButton, wallpaper.url);
                    WallpaperDownloader.start(downloadTask);
                }

            }
        });
    }

    private void loadPreviewImage() {
        ImageLoader.with(this)
                .load(wallpaper.previewUrl)
                .into(previewImage);
    }

    private boolean isSaved() {
        // Saved means either a non-empty localPath or a saved file path found for the url.
        return !TextUtils.isEmpty(wallpaper.localPath) ||
                WallpaperFiles.getSavedPath(this, wallpaper.url) != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request 11 with RESULT_OK closes this screen. Other results leave the
        // preview open.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed so that a running download is cancelled there too.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        WallpaperDownloader.cancel(downloadTask);
    }
}
