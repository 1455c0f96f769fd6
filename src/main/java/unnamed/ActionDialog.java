package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with OK and Cancel that reports the pressed button to its listener. Subclasses add
 * their content in onBuild.
 */
public class ActionDialog {

    public interface OnActionListener {
        /** which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; action is its label. */
        void onAction(ActionDialog dialog, int which, String action);
    }

    private OnActionListener listener;

    public ActionDialog(Context context) {
    }

    public void setOnActionListener(OnActionListener l) {
        listener = l;
    }

    public void show(Activity activity, DialogInterface.OnDismissListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        onBuild(builder);
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    String action = ((AlertDialog) dialog).getButton(which).getText().toString();
                    listener.onAction(ActionDialog.this, which, action);
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, buttons);
        builder.setNegativeButton(android.R.string.cancel, buttons);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(l);
        dialog.show();
    }

    /** Adds the dialog's content; ActionDialog itself has none. */
    protected void onBuild(AlertDialog.Builder builder) {
    }
}
