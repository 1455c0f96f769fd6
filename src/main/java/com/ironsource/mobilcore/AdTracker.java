package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the SDK shows and holds while it works for an activity: a progress overlay over the
 * activity from begin until end (or until the activity pauses), and the frames of animations.
 */
final class AdTracker {

    /**
     * Told when the SDK's work for an offer is done.
     */
    interface AdCallback {
        void onComplete();
    }

    /**
     * Watches the app's activities: the overlay goes when its activity pauses, as the user
     * leaves it (for the store, an app or another screen); SessionManager's lifecycle listeners
     * hear of each resume and pause.
     */
    static final class Listener extends ActivityCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            SessionManager.getInstance().onLifecycle(true);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == overlayActivity) {
                end();
            }
            SessionManager.getInstance().onLifecycle(false);
        }
    }

    private static final Pattern FRAME_NUMBER = Pattern.compile("(\\d+)\\D*$");

    private static Activity overlayActivity;
    private static FrameLayout overlay;

    private AdTracker() {
    }

    /**
     * Covers the activity with a progress overlay, replacing one shown before.
     */
    static void begin(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                removeOverlay();
                FrameLayout frame = new FrameLayout(activity);
                // takes the touches meant for the activity while the SDK works
                frame.setClickable(true);
                frame.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                ((ViewGroup) activity.getWindow().getDecorView()).addView(frame, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                overlay = frame;
                overlayActivity = activity;
            }
        });
    }

    static void end() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                removeOverlay();
            }
        });
    }

    /**
     * Frees the frames' bitmaps; null stands for an animation not loaded yet.
     */
    static void recycle(AnimationDrawable animation) {
        if (animation == null) {
            return;
        }
        animation.stop();
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            Drawable frame = animation.getFrame(i);
            if (frame instanceof BitmapDrawable && ((BitmapDrawable) frame).getBitmap() != null) {
                ((BitmapDrawable) frame).getBitmap().recycle();
            }
        }
    }

    /**
     * The animation of the numbered frames (PNG files) in a folder, in the order of their numbers,
     * each shown 1/fps of a second; flip mirrors them left to right.
     */
    static AnimationDrawable loadAnimation(String folder, int fps, boolean flip) {
        File[] frames = new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".png");
            }
        });
        Arrays.sort(frames, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return frameNumber(a.getName()) - frameNumber(b.getName());
            }
        });

        Resources resources = MobileCore.getAppContext().getResources();
        AnimationDrawable animation = new AnimationDrawable();
        for (File file : frames) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (flip) {
                Matrix mirror = new Matrix();
                mirror.preScale(-1, 1);
                Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, false);
                bitmap.recycle();
                bitmap = flipped;
            }
            animation.addFrame(new BitmapDrawable(resources, bitmap), 1000 / fps);
        }
        return animation;
    }

    private static int frameNumber(String name) {
        Matcher matcher = FRAME_NUMBER.matcher(name);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static void removeOverlay() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        overlayActivity = null;
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MobileCore.getMainHandler().post(task);
        }
    }
}
