/*
 * Records, when the accuracy dialog is clicked, whether it should be shown again, reading the
 * answer from the dialog's check box.
 */
package tw.melmemex.map;

import android.content.DialogInterface;
import android.widget.CheckBox;

class AccuracyDialogClickListener implements DialogInterface.OnClickListener
{
    final AccuracyDialog dialog;

    AccuracyDialogClickListener(AccuracyDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        CheckBox checkBox = dialog.dialogView.findViewById(R.id.check);
        // A checked box turns askAgain off.
        dialog.askAgain = !checkBox.isChecked();
    }
}
