package unnamed;

import android.content.Context;
import android.view.ViewGroup;

public class BannerNativeAd {
    public BannerNativeAd(Context context, String placementId) { }
    public void setAdSize(int width, int height) { } // SKELETON
    public void setAdContainer(ViewGroup container) { } // SKELETON
    public void prepare() { } // SKELETON
    public void loadAd() { } // SKELETON
}
