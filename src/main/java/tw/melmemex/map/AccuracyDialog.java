/*
 * Shows a calibration dialog that cannot be cancelled when compass accuracy is low or unreliable,
 * and dismisses it at medium or high. setAccuracy receives SensorManager status codes. While the
 * dialog is showing, setAccuracy also colours and labels a text view for the current level. The
 * askAgain flag gates everything, and resetAsk turns it back on.
 */
package tw.melmemex.map;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AccuracyDialog {
    private AlertDialog dialog;
    private Context context;
    View dialogView;

    /**
     * While false, setAccuracy ignores every update; resetAsk is the only method here that sets it
     * to true.
     */
    boolean askAgain = true;


    public AccuracyDialog(Context context) {
        super();
        this.context = context;
        // Inflated with a null parent because setView supplies the container; as a result, layout
        // params on the XML root are not applied.
        dialogView = LayoutInflater.from(context).inflate(R.layout.imap_dialog_accuracy, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.imap_calibration_title);
        builder.setView(dialogView);
        // Back presses and touches outside the dialog do not close it; it closes only through the
        // button or dismiss.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.imap_calibration_dismiss,
                new AccuracyDialogClickListener(this));
        dialog = builder.create();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void resetAsk() {
        askAgain = true;
    }

    public void setAccuracy(int accuracy) {
        if (!askAgain)
            return;
        // A status that matches no case changes nothing here, so the dialog keeps whatever
        // visibility it had.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                dismiss();
                break;
        }
        // Checked after the first switch so the label is set only when the dialog ends up visible;
        // for example, LOW shows the dialog with red "low" text, while HIGH dismisses it and skips
        // this block.
        if (dialog != null && dialog.isShowing()) {
            TextView accuracyView = dialogView.findViewById(R.id.accuracy);
            int accuracyTextId;
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    accuracyTextId = R.string.imap_calibration_accuracy_high;
                    accuracyView.setTextColor(Color.GREEN);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    accuracyTextId = R.string.imap_calibration_accuracy_low;
                    accuracyView.setTextColor(Color.RED);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    accuracyTextId = R.string.imap_calibration_accuracy_medium;
                    accuracyView.setTextColor(accuracyView.getContext().getResources().getColor(android.R.color.holo_orange_light));
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                // Any unrecognised status that reaches this point while the dialog is showing gets
                // the unreliable text in red.
                default:
                    accuracyTextId = R.string.imap_calibration_accuracy_unreliable;
                    accuracyView.setTextColor(Color.RED);
                    break;
            }
            accuracyView.setText(accuracyTextId);
        }
    }
}
