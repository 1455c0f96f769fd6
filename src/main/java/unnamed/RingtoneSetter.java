package unnamed;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;

/**
 * Makes a sound file the default sound of one type.
 */
public class RingtoneSetter {

    /**
     * Sets the file at path as the default sound of type, a RingtoneManager.TYPE_* value. The
     * setting holds only the file's uri, so the title is not kept.
     */
    public static void set(Context context, String path, String title, int type) {
        RingtoneManager.setActualDefaultRingtoneUri(context, type, Uri.fromFile(new File(path)));
    }
}
