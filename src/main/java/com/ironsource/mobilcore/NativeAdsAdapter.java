package com.ironsource.mobilcore;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows the rows of an app's adapter with native ads mixed in: an ad row follows every
 * AD_INTERVAL rows of the app's adapter, as long as ads last. An ad row shows the ad's image and
 * title and opens the ad's offer when tapped.
 */
public class NativeAdsAdapter extends BaseAdapter {

    private static final int AD_INTERVAL = 3;

    private final Activity activity;
    private final BaseAdapter adapter;
    private final int adViewType;
    private final List<JSONObject> ads;
    private final FeedFlowConnector connector;
    private final MobileCore.AD_UNIT_TRIGGER trigger;
    // each ad's impression is reported once
    private final boolean[] reported;

    NativeAdsAdapter(Activity activity, BaseAdapter adapter, int adViewType, List<JSONObject> ads,
            FeedFlowConnector connector, MobileCore.AD_UNIT_TRIGGER trigger) {
        this.activity = activity;
        this.adapter = adapter;
        this.adViewType = adViewType;
        this.ads = ads;
        this.connector = connector;
        this.trigger = trigger;
        reported = new boolean[ads.size()];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    private int adRowCount() {
        return Math.min(ads.size(), adapter.getCount() / AD_INTERVAL);
    }

    // The ad shown at this position, or -1 for a row of the app's adapter.
    private int adIndex(int position) {
        int index = position / (AD_INTERVAL + 1);
        return position % (AD_INTERVAL + 1) == AD_INTERVAL && index < adRowCount() ? index : -1;
    }

    private int appPosition(int position) {
        return position - Math.min(position / (AD_INTERVAL + 1), adRowCount());
    }

    @Override
    public int getCount() {
        return adapter.getCount() + adRowCount();
    }

    @Override
    public Object getItem(int position) {
        int ad = adIndex(position);
        return ad >= 0 ? ads.get(ad) : adapter.getItem(appPosition(position));
    }

    @Override
    public long getItemId(int position) {
        int ad = adIndex(position);
        return ad >= 0 ? -1 - ad : adapter.getItemId(appPosition(position));
    }

    // Ad rows report the view type the app gave when building this adapter.
    @Override
    public int getViewTypeCount() {
        return Math.max(adapter.getViewTypeCount(), adViewType + 1);
    }

    @Override
    public int getItemViewType(int position) {
        int ad = adIndex(position);
        return ad >= 0 ? adViewType : adapter.getItemViewType(appPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int ad = adIndex(position);
        return ad >= 0 ? adView(ad) : adapter.getView(appPosition(position), convertView, parent);
    }

    // A banner ad's image takes the row's width above its title; other ads have an icon beside it.
    private View adView(int index) {
        final JSONObject ad = ads.get(index);
        boolean banner = "banner".equals(ad.optString("format"));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(banner ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        int icon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                activity.getResources().getDisplayMetrics());
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(BitmapFactory.decodeFile(ad.optString("banner_file")));
        row.addView(image, banner ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(icon, icon));

        TextView title = new TextView(activity);
        title.setText(ad.optString("title"));
        row.addView(title);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connector.openOffer(activity, ad, trigger);
            }
        });

        if (!reported[index]) {
            reported[index] = true;
            connector.reportOffer(ad, ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION, trigger);
        }
        return row;
    }
}
