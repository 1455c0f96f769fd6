/*
 * Tests the recommend screen's three app slots against lists that the StubServer serves in place
 * of app/recommend.json. RecommendManager is the shared singleton that holds the loaded apps. load
 * points the server at a file and waits until the manager's list object changes, open builds a
 * fresh activity, and name and assertStars read a slot's text and star drawables. The @After hook
 * restores the default list so overrides do not carry into other tests.
 */
package com.talrevel.page.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.page.newyear.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.StubServer;
import unnamed.RecommendManager;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {
    private static final String LIST = "app/recommend.json";
    /**
     * Slot views in display order; the item index passed to name and assertStars selects one of
     * them.
     */
    private static final int[] ITEMS = {R.id.hot_apps_games_item1, R.id.hot_apps_games_item2, R.id.hot_apps_games_item3};
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer server = StubServer.start();

    @After
    public void serveDefaultList() {
        server.serveInstead(LIST, null);
    }

    @Test
    public void firstOpenLoadsThenShowsReportsAndOpensApps() throws Exception {
        // Loading an empty list leaves the manager with no apps. The default list is then
        // restored, and the first open shows blank slots and starts a fetch of that list, which
        // the wait sees arrive.
        load("app/recommend_none.json");
        server.serveInstead(LIST, null);
        server.clearReceived();
        assertEquals("", name(open(), 0));
        waitFor(() -> !RecommendManager.getInstance().getApps().isEmpty());

        RecommendActivity a = open();
        assertEquals("Red Notes", name(a, 0));
        ImageView icon = a.findViewById(ITEMS[2]).findViewById(R.id.hot_apps_games_item_image);
        waitFor(() -> icon.getDrawable() != null);
        // Each shown app is reported by its info value; comparing as a set ignores the order of
        // the reports.
        waitFor(() -> server.received("/app/report").size() >= 3);
        Set<String> reported = new HashSet<>();
        for (StubServer.Request r : server.received("/app/report")) reported.add(r.query.get("info"));
        assertEquals(Set.of("rec-red", "rec-green", "rec-blue"), reported);

        View progress = a.findViewById(R.id.loading_progress);
        // While the progress view is visible a slot click starts nothing; once it is gone, the
        // same click opens the store.
        progress.setVisibility(View.VISIBLE);
        a.findViewById(ITEMS[1]).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        progress.setVisibility(View.GONE);
        a.findViewById(ITEMS[1]).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.greentiles", opened.getDataString());
    }

    @Test
    public void bindsOneTwoOrThreeApps() throws Exception {
        // With one, two or three apps the slots fill in order and unused slots stay blank.
        String[] files = {"app/recommend_one.json", "app/recommend_two.json", LIST};
        String[][] names = {{"Blue Radio", "", ""}, {"Green Tiles", "Blue Radio", ""},
                {"Red Notes", "Green Tiles", "Blue Radio"}};
        for (int n = 0; n < 3; n++) {
            load(files[n]);
            RecommendActivity a = open();
            for (int i = 0; i < 3; i++) assertEquals(names[n][i], name(a, i));
        }
    }

    @Test
    public void fillsHalfStars() throws Exception {
        // As the trailing comments give: 3.7 shows three full stars, a half and an empty one,
        // while 4.8 fills all five.
        load(LIST);
        RecommendActivity a = open();
        int f = R.drawable.star_filled;
        assertStars(a, 0, f, f, f, R.drawable.star_half, R.drawable.star); // 3.7
        assertStars(a, 1, f, f, f, f, f); // 4.8
    }

    @Test
    public void aScoreOutsideZeroToFiveMissingOrNotANumberShowsTheAppWithoutStars() throws Exception {
        load("app/recommend_bad.json"); // 5.3, "high", none
        RecommendActivity a = open();
        int e = R.drawable.star;
        // Every slot shows five empty stars, yet the third app is still named.
        for (int i = 0; i < 3; i++) assertStars(a, i, e, e, e, e, e);
        assertEquals("Blue Radio", name(a, 2));
    }

    /** Makes the stand-in serve file as the list and waits until the manager has loaded it. */
    private void load(String file) throws Exception {
        server.serveInstead(LIST, file);
        // Kept as a reference and compared by identity, so the wait ends when the manager replaces
        // its list object, even if the contents are equal.
        List before = RecommendManager.getInstance().getApps();
        RecommendManager.getInstance().load(app);
        waitFor(() -> RecommendManager.getInstance().getApps() != before);
    }

    private RecommendActivity open() {
        return Robolectric.buildActivity(RecommendActivity.class, new Intent(app, RecommendActivity.class)).setup().get();
    }

    private static String name(RecommendActivity a, int item) {
        return ((TextView) a.findViewById(ITEMS[item]).findViewById(R.id.hot_apps_games_item_text)).getText().toString();
    }

    private static void assertStars(RecommendActivity a, int item, int... stars) {
        ViewGroup group = a.findViewById(ITEMS[item]).findViewById(R.id.hot_apps_games_item_star_group);
        for (int i = 0; i < stars.length; i++) {
            ImageView star = (ImageView) group.getChildAt(i);
            assertEquals(stars[i], shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, draining the main looper each time; the final
        // assert makes a timeout fail the test instead of hanging it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
