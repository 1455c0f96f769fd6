package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.VideoView;

/**
 * Plays an ad page's downloaded video full screen. When it ends (or fails) the page's named
 * script function runs; the page closes the video through its bridge (closeVideo).
 */
public final class InterstitialVideoActivity extends Activity {

    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_ON_ENDED = "on_ended";
    private static final String EXTRA_ON_FAILED = "on_failed";
    private static final String EXTRA_TRIGGER = "trigger";

    // The video on screen, which InterstitialSession.closeVideo finishes.
    static InterstitialVideoActivity current;

    /**
     * @param onEnded  the page's function to run when the video ends
     * @param onFailed the page's function to run when the video cannot play
     * @param triggerId the trigger of the page that plays it
     */
    static void start(Context context, String path, String onEnded, String onFailed, String triggerId) {
        Intent intent = new Intent(context, InterstitialVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_ON_ENDED, onEnded);
        intent.putExtra(EXTRA_ON_FAILED, onFailed);
        intent.putExtra(EXTRA_TRIGGER, triggerId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        final Intent intent = getIntent();
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                runOnPage(intent.getStringExtra(EXTRA_ON_ENDED), intent.getStringExtra(EXTRA_TRIGGER));
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                runOnPage(intent.getStringExtra(EXTRA_ON_FAILED), intent.getStringExtra(EXTRA_TRIGGER));
                finish();
                return true;
            }
        });
        videoView.setVideoPath(intent.getStringExtra(EXTRA_PATH));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    // Runs the function in the shown interstitial's page, when that page is the trigger's.
    private static void runOnPage(String function, String triggerId) {
        InterstitialSession session = InterstitialManager.getInstance().getInterstitialSession();
        if (!TextUtils.isEmpty(function) && session != null && session.getTrigger() != null
                && session.getTrigger().value().equals(triggerId)) {
            WebUtils.executeScript(session.webView, function + "();");
        }
    }
}
