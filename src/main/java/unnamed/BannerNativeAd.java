package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevel.page.PageApplication;
import com.talrevel.page.newyear.R;

import org.json.JSONObject;

/**
 * A plain native ad from the ad network: its title above its image, shown in a container. The ad
 * is asked for by placement id off the main thread; a failed request leaves the container empty.
 */
public class BannerNativeAd {

    private final Context context;
    private final String placementId;
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private ViewGroup container;
    private LinearLayout adView;
    private TextView titleView;
    private ImageView imageView;

    public BannerNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** The size in pixels of the ad in its container; else the container's width and the ad's height. */
    public void setAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAdContainer(ViewGroup container) {
        this.container = container;
    }

    /** Builds the ad's views, which loadAd fills and puts in the container. */
    public void prepare() {
        adView = new LinearLayout(context);
        adView.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        adView.addView(titleView);
        // The image takes the height the title leaves.
        adView.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void loadAd() {
        final String url = context.getString(R.string.server_url) + "/ads/native?placement=" + Uri.encode(placementId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject ad = fetch(url);
                if (ad == null) {
                    return;
                }
                PageApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(ad.optString("title"));
                        container.addView(adView, new ViewGroup.LayoutParams(width, height));
                        ImageLoader.with(context).load(ad.optString("image")).into(imageView);
                    }
                });
            }
        }, "NativeAd").start();
    }

    /** The ad the network answers for url, or null when the request fails. */
    private static JSONObject fetch(String url) {
        try {
            return new JSONObject(Http.getText(url));
        } catch (Exception e) {
            return null;
        }
    }
}
