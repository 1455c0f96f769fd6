package unnamed;

import android.graphics.Bitmap;

public class BitmapLoader {
    public interface Callback {
        void onFailed(String url);
        void onLoaded(String url, Bitmap bitmap);
    }
}
