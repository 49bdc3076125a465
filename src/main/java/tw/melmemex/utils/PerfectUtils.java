/*
 * Static helpers for the map library: downsampled bitmap decoding, device, package, network and
 * GPS queries, and string and null checks. It also holds mProgressDialog and mToast, each of which
 * keeps one static instance, so a new dialog or toast replaces the previous one.
 */
package tw.melmemex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Pattern;

import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.R;

public class PerfectUtils {

    public static Bitmap compressBitmap(String path, int resize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int largeSize = Math.max(options.outHeight, options.outWidth);
        // The sample factor is the larger side divided by resize, rounded up, or 1 if the image
        // already fits. Example: 3000x2000 with resize 1000 gives 3, which the decoder rounds down
        // to a power of two, 2, yielding 1500x1000.
        int sampleSize = largeSize > resize ? (int) Math.ceil(largeSize / (float) resize) : 1;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeFile(path, options);
    }

    public static String getDeviceID(Context context) {
        // The model and serial are joined by an underscore, with all spaces removed.
        return (Build.MODEL + "_" + Build.SERIAL).replace(" ", "");
    }

    /**
     * Get the target SDK version of this application.
     *
     * @param context The Context.
     * @return The target api level, or 0 if it cannot be read.
     */
    public static int getTargetSdkVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int targetSdkVersion = 0;

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if (info != null) {
                targetSdkVersion = info.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return targetSdkVersion;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network the info is null and the result is false; a connection still
        // being set up counts as connected.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static boolean isEmptyString(String text) {
        // Null, empty and the text "null" in any letter case count as empty; whitespace-only text
        // does not.
        return text == null || text.length() == 0 || text.toLowerCase().equals("null");
    }

    /**
     * To check whether gps provider is on.
     *
     * @param context The Context.
     * @return True if gps provider is on, otherwise false.
     */
    public static boolean isGpsEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNumeric(String text) {
        // The whole string must be one or more ASCII digits, so "", "-1" and "1.5" all give false.
        return Pattern.compile("[0-9]+").matcher(text).matches();
    }

    /**
     * Returns true at the first null argument, or throws a NullPointerException with a localized
     * message taken from PerfectMap's context when isThrow is set; it returns false if no argument
     * is null.
     */
    public static boolean checkNull(boolean isThrow, Object... objects) {
        // A null array is replaced by one holding a single null element, so it counts as a null
        // argument.
        if (objects == null) objects = new Object[1];
        for (Object obj : objects.clone()) {
            if (obj == null) {
                if (isThrow) {
                    throw new NullPointerException(PerfectMap.getInstance().getContext().getString(R.string.imap_null_parameters));
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Manages one static ProgressDialog; each show call builds a fresh dialog through init.
     */
    public static class mProgressDialog {

        private static ProgressDialog dialog;

        public static void destroy() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Unlike dismiss, this also releases the dialog reference.
            dialog = null;
        }

        public static void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public static ProgressDialog init(Context context, boolean isHorizontal, CharSequence title, CharSequence message, boolean cancelable) {
            return init(context, isHorizontal, title, message, -999, cancelable);
        }

        public static boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        /**
         * Switches the dialog to determinate mode with totalSize as its maximum; the call is
         * ignored when no dialog is showing.
         */
        public static void setProgress(int progress, int totalSize) {
            if (dialog != null && dialog.isShowing()) {
                dialog.setMax(totalSize);
                dialog.setIndeterminate(false);
                dialog.setProgress(progress);
            }
        }

        public static void show(Context context, CharSequence title, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener) {
            show(context, title, message, -999, cancelable, listener);
        }

        public static void showWithProgress(Context context, CharSequence title, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener) {
            showWithProgress(context, title, message, -999, cancelable, listener);
        }

        // A theme of -999 means the default dialog theme.
        public static ProgressDialog init(Context context, boolean isHorizontal, CharSequence title, CharSequence message, int theme, boolean cancelable) {
            // A dialog still on screen is dismissed before its reference is replaced.
            if (isShowing()) dialog.dismiss();

            if (theme != -999) {
                dialog = new ProgressDialog(context, theme);
            } else {
                dialog = new ProgressDialog(context);
            }
            dialog.setTitle(title);
            dialog.setMessage(message);
            // The dialog starts indeterminate; setProgress switches it to determinate later.
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(isHorizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(cancelable);
            // Touches outside never cancel the dialog, whatever cancelable says; cancelable
            // governs the back key.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        public static void show(Context context, CharSequence title, CharSequence message, int theme, boolean cancelable, DialogInterface.OnCancelListener listener) {
            // Spinner style; the listener runs when the user cancels the dialog.
            dialog = init(context, false, title, message, theme, cancelable);
            dialog.setOnCancelListener(listener);
            dialog.show();
        }

        public static void showWithProgress(Context context, CharSequence title, CharSequence message, int theme, boolean cancelable, DialogInterface.OnCancelListener listener) {
            // Horizontal bar, which stays indeterminate until setProgress is called.
            dialog = init(context, true, title, message, theme, cancelable);
            dialog.setOnCancelListener(listener);
            dialog.show();
        }
    }

    /**
     * 緩衝Toast
     */
    public static class mToast {
        /**
         * The last toast shown, kept so that the next show or cancel can cancel it; a new message
         * then replaces the current one instead of waiting behind it.
         */
        private static Toast toast;

        public static void cancel() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        }

        public static void show(Context context, String message, int length) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, length);
            toast.show();
        }

        public static void show(Context context, int messageId, int length) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, messageId, length);
            toast.show();
        }

        public static void show(Context context, View view, int length) {
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(length);
            toast.show();
        }
    }
}
