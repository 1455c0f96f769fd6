package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talrevel.page.PageApplication;

/**
 * Loads an image url into an ImageView: the bitmap is fetched off the main thread and set on it.
 */
public class ImageLoader {

    private String url;

    /** The loader for a screen; the image is set on its view, so no context is kept. */
    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageView view) {
        BitmapLoader.load(url, new BitmapLoader.Callback() {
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
