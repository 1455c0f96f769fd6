package unnamed;

import android.content.Context;
import android.view.ViewGroup;

public class RecommendNativeAd {
    public RecommendNativeAd(Context context, String placementId) { }
    public void setAdContainer(ViewGroup container) { } // SKELETON
    public void prepare() { } // SKELETON
    public void loadAd() { } // SKELETON
}
