package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talrevel.page.PageApplication;

/**
 * Loads an image url into an ImageView: the bitmap is fetched off the main thread and set on it.
 */
public class ImageLoader {

    private final Context context;
    private String url;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageView view) {
        BitmapLoader.load(context, url, new BitmapLoader.Callback() {
            @Override
            public void onFailed(String url) {
            }

            @Override
            public void onLoaded(String url, final Bitmap bitmap) {
                PageApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
