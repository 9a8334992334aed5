/*
 * Exposes device queries and UI actions to the game's JavaScript in the activity's WebView,
 * passing flags as doubles (1.0 or 0.0) and data as strings. Actions that finish later, such as
 * question dialogs, save import and save export, return at once, and the script polls for the
 * result. showQuestion's listeners write questionResult on the UI thread and getQuestionResult
 * reads and resets it. The import string, the pause flag and the pointer movement on the WebView
 * are each handed out once and then cleared by their getters.
 */
package com.norriren.mushymoonhtml;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.InputDevice;

class GameInterface {
    private final MainActivity activity;
    private boolean shouldPause = false;
    /**
     * Volatile because dialog listeners write it on the UI thread while bridge calls read it on
     * another thread. -1 means no answer yet, 1 means yes and 0 means no.
     */
    private volatile double questionResult = -1;

    /**
     * "noResult" is the sentinel for no import string waiting to be collected.
     */
    static String importString = "noResult";
    /**
     * Starts at -1 and is returned as-is by exportSave and getExportSuccess; nothing in this class
     * resets it.
     */
    static double exportSuccess = -1;

    GameInterface(MainActivity mainActivity) {
        activity = mainActivity;
    }
    @android.webkit.JavascriptInterface
    public double canChangeCursor() {
        // 1.0 only on Android N (API 24) or newer.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.N ? 1.0 : 0.0;
    }

    @android.webkit.JavascriptInterface
    public String importSave(double spanish){
        // Clears any pending question answer before the import starts.
        questionResult = -1;
        BackupActivity.startImport("test", activity, spanish);
        // Returns importString as it stands without resetting it; getImportString is the call that
        // consumes a result.
        return importString;
    }

    @android.webkit.JavascriptInterface
    public String getImportString(){
        String returnVal = importString;
        // Makes each result one-shot: a real string is returned once, and later polls see
        // "noResult" until a new one arrives.
        if(!importString.equals("noResult"))importString = "noResult";
        return returnVal;
    }

    @android.webkit.JavascriptInterface
    public double isMouseConnected() {
        final int[] ids = InputDevice.getDeviceIds();
        for (final int id : ids) {
            final InputDevice device = InputDevice.getDevice(id);
            // Any single device whose sources include all SOURCE_MOUSE bits makes the method
            // return 1.0.
            if ((device.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
                return 1.0;
        }
        return 0.0;
    }

    @android.webkit.JavascriptInterface
    public double IsTVDevice() {
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        int currentMode = uiModeManager.getCurrentModeType();
        if (currentMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    @android.webkit.JavascriptInterface
    public double default_to_60_fps() {
        // 1.0 only on Android 12 (S) or newer on a device that is not flagged as low-RAM.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && !(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_RAM_LOW))? 1.0 : 0.0;
    }

    @android.webkit.JavascriptInterface
    public double isHardwareKeyboardAvailable() {
        // Any keyboard type other than KEYBOARD_NOKEYS, such as QWERTY or 12-key, counts as
        // available.
        return activity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS ? 0.0 : 1.0;
    }

    @android.webkit.JavascriptInterface
    public double exportSave(String gameName, String saveString, double spanish){
        BackupActivity.startExport(saveString, gameName, activity, spanish);
        // Like importSave, this returns exportSuccess as it is at call time, so later changes must
        // be read through getExportSuccess.
        return exportSuccess;
    }

    @android.webkit.JavascriptInterface
    public double getExportSuccess(){
        return exportSuccess;
    }

    @android.webkit.JavascriptInterface
    public double getQuestionResult(){
        double tempResult = questionResult;
        // Resetting means each answer is reported once, and the script reads -1 while the dialog
        // is still open.
        questionResult = -1;
        return tempResult;
    }

    @android.webkit.JavascriptInterface
    public double getShouldPause() {
        // The flag is consumed by this read, so a single setShouldPause yields exactly one 1.0.
        if (shouldPause) {
            shouldPause = false;
            return 1.0;
        }
        return 0.0;
    }

    @android.webkit.JavascriptInterface
    public void setGameCursor(double index){
        activity.webView.setCursorIndex(index);
    }

    void setShouldPause(){
        shouldPause = true;
    }

    @android.webkit.JavascriptInterface
    public void quit_game() {
        activity.finish();
    }

    @android.webkit.JavascriptInterface
    public void showQuestion(String question) {
        // Reset before showing the dialog so that an older answer cannot be mistaken for this one.
        questionResult = -1;
        String btnLabelYes;
        // An inverted question mark marks a Spanish question, so the yes label becomes "Sí". The
        // no label always comes from R.string.no.
        if(question.contains("¿")){
            btnLabelYes = "Sí";
        } else {
            btnLabelYes = "Yes";
        }

        // Bridge methods do not run on the UI thread, so the dialog is built and shown there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(question)
                        .setPositiveButton(btnLabelYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                questionResult = 1;
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                questionResult = 0;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A cancel without a button press, such as back or an outside tap,
                                // becomes 0. The -1 check keeps an answer already given.
                                if(questionResult==-1)questionResult = 0;
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissal also follows button clicks, so the guard leaves an
                                // existing 1 or 0 unchanged.
                                if(questionResult==-1)questionResult = 0;
                            }
                        })
                        .show();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void showDialog(String message, double style) {
        String btnLabel;
        // For example, style 1.0 gives "Okey" and style 0.0 gives "OK".
        if(style >= 0.5){
            btnLabel = "Okey";
        } else {
            btnLabel = "OK";
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                // Immersive mode is applied again right after the dialog is shown.
                activity.setImmersiveMode();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void pointer_lock(){
        // Pointer capture exists from API 26 (O), so on older devices this call does nothing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            activity.webView.requestPointerCapture();
        }
    }
    @android.webkit.JavascriptInterface
    public void pointer_unlock(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            activity.webView.releasePointerCapture();
        }
    }
    @android.webkit.JavascriptInterface
    public double pointer_lock_support(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? 1.0 : 0.0;
    }
    @android.webkit.JavascriptInterface
    public double pointer_get_locked(){
        // Short-circuit evaluation means hasPointerCapture is never called below API 26.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && activity.webView.hasPointerCapture() ? 1.0 : 0.0;
    }
    @android.webkit.JavascriptInterface
    public double touchOrMouse(){
        return activity.touchSource;
    }
    // Returns the accumulated pointer movement and clears it
    @android.webkit.JavascriptInterface
    public double pointer_get_x(){
        double retval = activity.webView.movementX;
        activity.webView.movementX = 0;
        return retval;
    }
    @android.webkit.JavascriptInterface
    public double pointer_get_y(){
        // Vertical counterpart of pointer_get_x: if 7 units have built up, the first call returns
        // 7 and the next returns 0.
        double retval = activity.webView.movementY;
        activity.webView.movementY = 0;
        return retval;
    }
}
