/*
 * Shows up to three recommended apps from the recommendation manager's shared list, along with a
 * native ad. Each shown app is reported and bound into a fixed item view with its icon, name and
 * star rating. Only a list that is already cached when onCreate runs gets bound. If it is empty, a
 * load is requested, but the list is not read again here. A tap on an item is ignored while the
 * loading progress bar is visible. Otherwise the tapped view's id picks the list index of the app
 * to open.
 */
package com.talrevel.page.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrevel.page.PageApplication;
import com.talrevel.page.newyear.R;

import java.util.HashMap;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BitmapLoader;
import unnamed.RecommendApp;
import unnamed.RecommendHelper;
import unnamed.RecommendManager;
import unnamed.RecommendNativeAd;

public class RecommendActivity extends AppCompatActivity {

    private RecommendNativeAd adLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.activity_recommend);

        setupAd();

        Button btnMore = findViewById(R.id.btn_more);
        btnMore.setVisibility(View.GONE);

        loadingProgress = findViewById(R.id.loading_progress);

        // Taps count only when the progress bar is not VISIBLE, so no app can be opened while
        // loading shows.
        clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                if (loadingProgress.getVisibility() != View.VISIBLE)
                    handleItemClick(v);
            }
        };

        // When the cached list is null or empty, load is started, but recommendList keeps the old
        // value. The block below then binds nothing, and the items stay as the layout draws them.
        recommendList = RecommendManager.getInstance().getApps();
        if (recommendList == null || recommendList.isEmpty()) {
            RecommendManager.getInstance().load(this);
        }

        // Index 0, 1 and 2 go to item1, item2 and item3. Each entry is reported as shown, with "2"
        // and this package, before its view is filled.
        if (recommendList!= null && !recommendList.isEmpty()) {
            RecommendApp r1 = (RecommendApp) recommendList.get(0);
            RecommendHelper.reportShow(getApplicationContext(), r1, "2", getPackageName());
            if (r1 != null) {
                // A missing or non-numeric score counts as 0, which fills no stars.
                bindItem(R.id.hot_apps_games_item1, r1.getIconUrl(), r1.getName(), parseScore(r1.getScore()), r1.getReportInfo());
            }

            if (recommendList.size() > 1) {
                RecommendApp r2 = (RecommendApp) recommendList.get(1);
                RecommendHelper.reportShow(getApplicationContext(), r2, "2", getPackageName());
                if (r2 != null) {
                    bindItem(R.id.hot_apps_games_item2, r2.getIconUrl(), r2.getName(), parseScore(r2.getScore()), r2.getReportInfo());
                }
            }

            if (recommendList.size() > 2) {
                RecommendApp r3 = (RecommendApp) recommendList.get(2);
                RecommendHelper.reportShow(getApplicationContext(), r3, "2", getPackageName());
                if (r3 != null) {
                    bindItem(R.id.hot_apps_games_item3, r3.getIconUrl(), r3.getName(), parseScore(r3.getScore()), r3.getReportInfo());
                }
            }
        }

    }





    /**
     * The ad is built with the string resource id and given its container. It is prepared before
     * loadAd is called.
     */
    private void setupAd() {
        ViewGroup container = findViewById(R.id.ad_container);
        adLoader = new RecommendNativeAd(this, getString(R.string.fb_native_id_for_recommend));
        adLoader.setAdContainer(container);
        adLoader.prepare();
        adLoader.loadAd();
    }




    /**
     * Read by the click listener on each tap to decide whether the tap counts.
     */
    ProgressBar loadingProgress;

    /**
     * Binds one item view: icon, name, click listener, report info keyed by the view id, and
     * stars. A score that rounds outside 0..5 leaves the stars as the layout draws them.
     */
    private void bindItem(int id, final String url, String name, float s, String reportStr) {
        ViewGroup vg = findViewById(id);
        final ImageView img = vg.findViewById(R.id.hot_apps_games_item_image);
        TextView info = vg.findViewById(R.id.hot_apps_games_item_text);

        RecommendHelper.loadIcon(getApplicationContext(), url, new BitmapLoader.Callback() {

            @Override
            public void onFailed(String s) {

            }

            @Override
            public void onLoaded(String s, final Bitmap b) {
                if (b != null) {
                    PageApplication.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (img != null) {
                                img.setImageBitmap(b);
                            }
                        }

                    });
                }
            }
        });
        info.setText(name);
        vg.setOnClickListener(clickListener);
        itemIds.put(id, reportStr);

        // The score is doubled and rounded into half-star steps. For example, 3.7 gives round(7.4)
        // = 7, and 4.0 gives 8. Anything outside 0..10 means more than five stars or fewer than
        // zero.
        int half_s = Math.round(s * 2.0f);
        if (half_s < 0 || half_s > 10) {
            return;
        }

        // Fill the star images in half-star steps.
        ViewGroup sg = vg.findViewById(R.id.hot_apps_games_item_star_group);
        // With half_s = 7, i takes 2, 4, 6 and 8. Children 0 to 2 are filled, and child 3 gets a
        // half star because 8 == half_s + 1. With half_s = 8, children 0 to 3 are filled and none
        // is half. With half_s = 0, the loop does not run.
        for (int i = 2; i <= half_s + 1; i += 2) {
            ImageView star = (ImageView) sg.getChildAt(i / 2 - 1);
            if (i == half_s + 1) {
                star.setImageResource(R.drawable.star_half);
            } else {
                star.setImageResource(R.drawable.star_filled);
            }
        }
    }


    /**
     * For example, "4.5" gives 4.5f. Float.parseFloat throws NullPointerException for null and
     * NumberFormatException for text like "abc". Both become 0.
     */
    private static float parseScore(String score) {
        try {
            return Float.parseFloat(score);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Raw map from an item view id to that item's report string, filled by bindItem.
     */
    HashMap itemIds = new HashMap();
    private View.OnClickListener clickListener;
    String pendingUrl;
    Activity activity;

    /**
     * Opens the recommended app behind the clicked item.
     */
    void handleItemClick(View v) {
        pendingUrl = null;

        // Each case checks the list size again before indexing. A tap on an item with no matching
        // list entry therefore opens nothing.
        switch (v.getId()) {
            case R.id.hot_apps_games_item1: {
                RecommendApp r = null;
                if (recommendList != null && recommendList.size() > 0) {
                    r = (RecommendApp) recommendList.get(0);
                }
                if (r != null) {
                    RecommendHelper.open(getApplicationContext(), r, "2", getPackageName(), false);
                }
            }
            break;

            case R.id.hot_apps_games_item2: {
                RecommendApp r = null;
                if (recommendList != null && recommendList.size() > 1) {
                    r = (RecommendApp) recommendList.get(1);
                }
                if (r != null) {
                    RecommendHelper.open(getApplicationContext(), r, "2", getPackageName(), false);
                }
            }
            break;

            case R.id.hot_apps_games_item3: {
                RecommendApp r = null;
                if (recommendList != null && recommendList.size() > 2) {
                    r = (RecommendApp) recommendList.get(2);
                }
                if (r != null) {
                    RecommendHelper.open(getApplicationContext(), r, "2", getPackageName(), false);
                }
            }
            break;
        }

        if (pendingUrl != null) {
            AppUtils.openUrl(getApplicationContext(), pendingUrl);
            pendingUrl = null;
        }
    }


    /**
     * Raw list whose elements are cast to RecommendApp. It is assigned once, in onCreate.
     */
    private List recommendList;
}
