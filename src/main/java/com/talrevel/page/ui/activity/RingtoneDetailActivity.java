/*
 * Plays a ringtone passed in the "ringtone_data" extra, shows its size and title, and shows a
 * banner ad sized from the screen width. The play button switches between pause, resume and
 * building a new MediaPlayer. A new player starts only when asynchronous preparation finishes. The
 * player is released and the field set to null on pause, destroy, completion, error, or a failed
 * data source, and null is the signal for the next tap to build a fresh one. A confirmed choice in
 * the set dialog applies the ringtone and then moves on to the recommendation screen.
 */
package com.talrevel.page.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.page.entity.Ringtone;
import com.talrevel.page.newyear.R;

import java.io.File;
import java.io.IOException;

import unnamed.ActionDialog;
import unnamed.ActivityLauncher;
import unnamed.AppUtils;
import unnamed.BannerNativeAd;
import unnamed.RateHelper;
import unnamed.RingtoneSetDialog;
import unnamed.RingtoneSetter;
import unnamed.ScreenUtils;

public class RingtoneDetailActivity extends AppCompatActivity {

    private ImageView playButton;
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;
    private TextView sizeText;
    private TextView ringtoneSetText;
    private BannerNativeAd bannerAd;
    private FrameLayout bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_detail);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // May be null; updateTitle returns early in that case.
        ringtone = getIntent().getParcelableExtra("ringtone_data");

        bannerAd = new BannerNativeAd(this, getString(R.string.fb_native_id_for_ringtone));

        playButton = findViewById(R.id.iv_play_btn);
        sizeText = findViewById(R.id.tv_size);
        ringtoneSetText = findViewById(R.id.tv_ringtone_set);
        bannerContainer = findViewById(R.id.ringtone_banner_ad);
        int screenWidth = ScreenUtils.getScreenSize(this)[0];
        // The banner is full screen width and half as tall. For example, a 1080-pixel-wide screen
        // gives 1080 x 540.
        bannerAd.setAdSize(screenWidth, screenWidth / 2);
        bannerAd.setAdContainer(bannerContainer);
        bannerAd.prepare();
        bannerAd.loadAd();

        updateTitle(ab);
        playButton.setImageResource(R.drawable.img_ringtone_play);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If playing, pause. If paused, resume the same player. If there is no player,
                // build a new one, which starts once it is prepared.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.img_ringtone_play);
                } else {
                    if (mediaPlayer == null) {
                        preparePlayer();
                    } else {
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.img_ringtone_stop);
                    }
                }
            }
        });
        ringtoneSetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RingtoneSetDialog dialog = new RingtoneSetDialog(RingtoneDetailActivity.this);
                dialog.setOnActionListener(new ActionDialog.OnActionListener() {
                    @Override
                    public void onAction(ActionDialog dialog, int which, String action) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The selected type is read from the dialog itself, cast back to
                            // RingtoneSetDialog. Only the positive button sets the ringtone and
                            // navigates.
                            RingtoneSetter.set(getApplicationContext(), ringtone.path, ringtone.title, ((RingtoneSetDialog) dialog).selectedType);
                            goToRecommend();
                        }
                    }

                });
                dialog.show(RingtoneDetailActivity.this, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
        });
    }

    private void goToRecommend() {
        // The rate screen is started only when a rate prompt is due and none has been given yet.
        // RecommendActivity is started right after it in either case.
        if (AppUtils.shouldAskRate(this) && !RateHelper.hasRated(this)) {
            ActivityLauncher.start(this, new Intent(this, RateActivity.class));
        }

        startActivity(new Intent(this, RecommendActivity.class));
        overridePendingTransition(R.anim.slideout, R.anim.slidein);
    }

    private void updateTitle(ActionBar ab) {
        // Empty size or title values leave the layout's text and the action bar title unchanged.
        if (ringtone == null) {
            return;
        }
        if (!TextUtils.isEmpty(ringtone.size)) {
            sizeText.setText(ringtone.size);
        }
        if (!TextUtils.isEmpty(ringtone.title) && ab != null) {
            ab.setTitle(ringtone.title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home finishes this screen and still hands the item to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing releases the player. The next play tap after returning therefore prepares the
        // ringtone again from the start.
        stopPlayback();
    }

    private void stopPlayback() {
        releasePlayer();
        playButton.setImageResource(R.drawable.img_ringtone_play);
    }

    /**
     * Stops the player only if it is playing, then releases it. Setting the field to null is what
     * makes the play button build a new player next time.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startPlayback() {
        // Called only from the prepared listener, so start runs on a prepared player.
        mediaPlayer.setLooping(false);
        mediaPlayer.start();
        playButton.setImageResource(R.drawable.img_ringtone_stop);
    }

    private void preparePlayer() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A local file at ringtone.path is preferred, and ringtone.url is used only when that
            // file does not exist.
            File localRingtone = new File(ringtone.path);
            if (localRingtone.exists()) {
                mediaPlayer.setDataSource(ringtone.path);
            } else {
                mediaPlayer.setDataSource(ringtone.url);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stopPlayback();
                    // Returning false lets MediaPlayer also call the completion listener. A second
                    // stopPlayback is harmless because releasePlayer checks for null.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    startPlayback();
                }
            });
            // prepareAsync buffers a remote url off the UI thread and calls the prepared listener.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be set is not played: the next tap builds a new player.
            stopPlayback();
        }
    }

}
