package unnamed;

import android.content.Context;

import java.util.List;

public class RecommendManager {
    private static final RecommendManager INSTANCE = new RecommendManager();
    public static RecommendManager getInstance() { return INSTANCE; }
    public List getApps() { return null; } // SKELETON
    public void load(Context context) { } // SKELETON
}
