package unnamed;

import android.content.Context;

public class RingtoneSetDialog extends ActionDialog {
    public int selectedType;
    public RingtoneSetDialog(Context context) { super(context); } // SKELETON
}
