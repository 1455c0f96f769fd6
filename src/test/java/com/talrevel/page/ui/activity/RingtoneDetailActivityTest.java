/*
 * Tests the ringtone detail screen: title and size display, the banner native ad, playback through
 * MediaPlayer, and setting the sound as a system default. Robolectric's ShadowMediaPlayer is
 * scripted per data source with a duration, a scheduled error or a setDataSource exception. A
 * create listener collects each player, so tests can check that a finished, failed or paused
 * player is released and the next tap builds a new one. The static helpers BELL, ringtone, open,
 * setAs and assertStarted are shared with RateActivityTest, and settle waits for the ad and image
 * threads by name before draining the main looper.
 */
package com.talrevel.page.ui.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.page.entity.Ringtone;
import com.talrevel.page.newyear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;
import unnamed.BannerNativeAd;

@RunWith(RobolectricTestRunner.class)
public class RingtoneDetailActivityTest {

    /**
     * Resolved against the working directory the tests run in.
     */
    static final String BELL = new File("stubs/data/files/app/ringtones/bell.wav").getAbsolutePath();

    /**
     * Sets the fields directly; a null url leaves only the local path to play from.
     */
    static Ringtone ringtone(String title, String size, String path, String url) {
        Ringtone r = new Ringtone();
        r.title = title;
        r.size = size;
        r.path = path;
        r.url = url;
        return r;
    }

    /** Starts the screen with its intent delivered as Android delivers it, through a Parcel. */
    static ActivityController<RingtoneDetailActivity> open(Ringtone r) {
        // Writing the intent to a Parcel and reading it back makes Ringtone go through its
        // Parcelable code, as real delivery does.
        Parcel p = Parcel.obtain();
        new Intent(RuntimeEnvironment.getApplication(), RingtoneDetailActivity.class)
                .putExtra("ringtone_data", r).writeToParcel(p, 0);
        // Rewinds so reading starts from the beginning of what was just written.
        p.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(p);
        // Without this class loader the extras could not rebuild the Ringtone.
        sent.setExtrasClassLoader(Ringtone.class.getClassLoader());
        return Robolectric.buildActivity(RingtoneDetailActivity.class, sent).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the ad and image threads, then runs what they posted; twice, as an ad posts its image load. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            // Waits up to about 5 s per round for threads named NativeAd or BitmapLoader, then
            // idles anyway.
            for (int i = 0; i < 500 && (alive("NativeAd") || alive("BitmapLoader")); i++) {
                Thread.sleep(10);
            }
            idle();
        }
    }

    static boolean alive(String name) {
        // getAllStackTraces returns only live threads, so a finished loader no longer matches.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Taps "set", picks the sound type at item and presses button. */
    static void setAs(Activity a, int item, int button) {
        a.findViewById(R.id.tv_ringtone_set).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the row at that position in the dialog's choice list before the button is
        // pressed.
        d.getListView().performItemClick(null, item, item);
        d.getButton(button).performClick();
        idle();
    }

    static void assertStarted(Activity a, Class<?> screen) {
        // Consumes the intent of the newest started activity.
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static int image(ImageView v) {
        // Tests compare the image against R.drawable ids through the resource the drawable was
        // created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTitleSizeAndBannerAd() throws Exception {
        // The ad request needs the server running.
        StubServer.start();
        RingtoneDetailActivity a = open(ringtone("Bell", "12 KB", BELL, null)).get();
        assertEquals("Bell", a.getSupportActionBar().getTitle());
        assertEquals("12 KB", ((TextView) a.findViewById(R.id.tv_size)).getText().toString());
        settle();
        ViewGroup ad = (ViewGroup) ((ViewGroup) a.findViewById(R.id.ringtone_banner_ad)).getChildAt(0);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, ad.getLayoutParams().width);
        // The ad takes the screen width and half of it as height: a width of 320 gives 160.
        assertEquals(width / 2, ad.getLayoutParams().height);
        assertEquals("Winter Sale: 50% off", ((TextView) ad.getChildAt(0)).getText().toString());
        // A 16 px wide image identifies the downloaded ad image.
        assertEquals(16, ((ImageView) ad.getChildAt(1)).getDrawable().getIntrinsicWidth());
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyTitleAndSizeKeepTheDefaults() {
        RingtoneDetailActivity a = open(ringtone("", "", BELL, null)).get();
        // An empty title falls back to "New Year"; an empty size is shown as empty.
        assertEquals("New Year", a.getSupportActionBar().getTitle());
        assertEquals("", ((TextView) a.findViewById(R.id.tv_size)).getText().toString());
    }

    @Test
    public void failedAdRequestLeavesContainerEmpty() throws Exception {
        StubServer server = StubServer.start();
        FrameLayout box = new FrameLayout(RuntimeEnvironment.getApplication());
        // An unknown placement makes the ad request fail, so nothing should be added to the box.
        BannerNativeAd ad = new BannerNativeAd(RuntimeEnvironment.getApplication(), "no_such_placement");
        ad.setAdContainer(box);
        ad.prepare();
        ad.loadAd();
        settle();
        List<StubServer.Request> asked = server.received("/ads/native");
        // The last request to /ads/native carries the placement unchanged.
        assertEquals("no_such_placement", asked.get(asked.size() - 1).query.get("placement"));
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void playsPausesResumesAndReleasesOnCompletionAndLeaving() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The clip lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new MediaInfo(1000, 0));
        // The local file exists, so the url is not used.
        ActivityController<RingtoneDetailActivity> c = open(ringtone("Bell", "12 KB", BELL, "http://unused"));
        ImageView play = c.get().findViewById(R.id.iv_play_btn);

        play.performClick();
        idle();
        ShadowMediaPlayer p = players.get(0);
        assertEquals(DataSource.toDataSource(BELL), p.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertEquals(R.drawable.img_ringtone_stop, image(play));
        play.performClick();
        // A second tap pauses and a third resumes the same player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, p.getState());
        assertEquals(R.drawable.img_ringtone_play, image(play));
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertEquals(1, players.size());

        // After one second of fake time the 1000 ms clip completes; its player is released and the
        // icon returns to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        assertEquals(R.drawable.img_ringtone_play, image(play));

        // A tap after completion builds a second player.
        play.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Pausing the activity releases the playing player and resets the icon.
        c.pause();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(R.drawable.img_ringtone_play, image(play));
    }

    @Test
    public void playsTheUrlWithoutLocalFileAndReleasesOnError() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "/files/app/ringtones/chime.wav";
        MediaInfo info = new MediaInfo(1000, 0);
        // An error is scheduled 100 ms into playback, with what 1 and extra 0.
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        // The local path does not exist, so the url is played instead.
        ImageView play = open(ringtone("Chime", "9 KB", "/no/such/chime.wav", url)).get().findViewById(R.id.iv_play_btn);

        play.performClick();
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        // The url buffers off the UI thread, and the player starts once it is prepared.
        assertEquals(ShadowMediaPlayer.State.PREPARING, players.get(0).getState());
        assertEquals(R.drawable.img_ringtone_play, image(play));
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Advancing 100 ms fires the scheduled error; the icon stays on play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(R.drawable.img_ringtone_play, image(play));
        // The errored player was released: the next tap builds a new one.
        play.performClick();
        assertEquals(2, players.size());
    }

    @Test
    public void aSourceThatCannotBeSetIsReleasedAndTheNextTapTriesAgain() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setDataSource on the file throws, as for an unreadable file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("unreadable"));
        ImageView play = open(ringtone("Bell", "12 KB", BELL, null)).get().findViewById(R.id.iv_play_btn);

        play.performClick();
        idle();
        // The failed player ends up released and the icon stays on play.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(R.drawable.img_ringtone_play, image(play));
        play.performClick();
        assertEquals(2, players.size());
    }

    @Test
    public void setMakesTheFileTheChosenDefaultSoundThenOpensRecommend() {
        RingtoneDetailActivity a = open(ringtone("Bell", "12 KB", BELL, null)).get();
        // Row 1 is the notification type, as the assertion below checks.
        setAs(a, 1, BUTTON_POSITIVE);
        assertEquals(Uri.fromFile(new File(BELL)),
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertStarted(a, RecommendActivity.class);
        // slideout is the enter animation of the transition to recommend.
        assertEquals(R.anim.slideout, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cancelSetsNothingAndOpensNothing() {
        RingtoneDetailActivity a = open(ringtone("Bell", "12 KB", BELL, null)).get();
        // Row 2 is picked but the dialog is cancelled; the alarm default checked below stays
        // unset.
        setAs(a, 2, BUTTON_NEGATIVE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
