package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where downloaded wallpapers are kept: one file per wallpaper url in the app's files.
 */
public class WallpaperFiles {

    /** The saved file's path for the url, or null when it has not been saved. */
    public static String getSavedPath(Context context, String url) {
        File file = getFile(context, url);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /** The file a wallpaper url is saved to; its hash keeps urls with the same file name apart. */
    static File getFile(Context context, String url) {
        File dir = new File(context.getFilesDir(), "wallpapers");
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
    }
}
