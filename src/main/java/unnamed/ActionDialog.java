package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class ActionDialog {
    public interface OnActionListener {
        void onAction(ActionDialog dialog, int which, String action);
    }
    public ActionDialog(Context context) { }
    public void setOnActionListener(OnActionListener l) { } // SKELETON
    public void show(Activity activity, DialogInterface.OnDismissListener l) { } // SKELETON
}
