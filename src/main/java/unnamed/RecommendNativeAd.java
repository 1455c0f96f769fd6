package unnamed;

import android.content.Context;

/**
 * The native ad of the recommend screen: a BannerNativeAd as wide as its container.
 */
public class RecommendNativeAd extends BannerNativeAd {

    public RecommendNativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
