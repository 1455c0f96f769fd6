package unnamed;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoader {
    public static ImageLoader with(Context context) { return new ImageLoader(); } // SKELETON
    public ImageLoader load(String url) { return this; }
    public void into(ImageView view) { }
}
