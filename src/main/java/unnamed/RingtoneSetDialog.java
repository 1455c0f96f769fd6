package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;

import com.talrevel.page.newyear.R;

/**
 * Asks which sound the ringtone becomes: the ringtone, the notification sound or the alarm.
 */
public class RingtoneSetDialog extends ActionDialog {

    private static final int[] TYPES = {
            RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /** The chosen RingtoneManager.TYPE_* value; the ringtone until another is chosen. */
    public int selectedType = TYPES[0];

    public RingtoneSetDialog(Context context) {
        super(context);
    }

    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        builder.setTitle(R.string.ringtone_set_title);
        builder.setSingleChoiceItems(R.array.ringtone_set_types, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedType = TYPES[which];
            }
        });
    }
}
