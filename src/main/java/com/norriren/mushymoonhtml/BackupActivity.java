/*
 * Runs a short-lived screen that moves save text between the game and a user-chosen document, and
 * falls back to the clipboard when no document picker can be resolved. The static startImport and
 * startExport helpers put the direction and file name into the launching Intent and set the shared
 * language flag. onCreate then opens a create-document or open-document picker, and
 * onActivityResult either writes contentToExport to the chosen document or starts LoadFileTask to
 * read one. Imported text passes through the "backupContent" entry of the "settings" preferences
 * before it is copied into GameInterface.importString, and the activity finishes once the transfer
 * or its dialog is done.
 */
package com.norriren.mushymoonhtml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BackupActivity extends Activity {
    /**
     * Outcome of the latest import: reset to 0 in onCreate, 1 once text has been stored, -1 when
     * reading the document fails. It is static, so every instance shares it and it outlives
     * recreation within the process.
     */
    private static int loadStatus;
    /**
     * True from LoadFileTask.onPreExecute until onLoadFinished. onSaveInstanceState copies it into
     * the bundle so a recreated instance shows the loading text again.
     */
    private static boolean loading;
    /**
     * Chooses Spanish or English texts in onCreate. The start helpers set it before the launch, so
     * it is already in place when onCreate runs, including on recreation in the same process.
     */
    private static boolean spanish;

    /**
     * Both flags are put explicitly because onCreate tests "backup" before "import", and with
     * backup false the import branch is taken. The double becomes the flag by a 0.5 threshold, so
     * 1.0 gives Spanish and 0.0, or any value up to 0.5, gives English. No "content" extra is
     * added, so contentToExport stays null for imports.
     */
    public static void startImport(String filename, Activity activity, double spanish) {
        // Launch the backup activity for importing a save file (possibly from the clipboard)
        Intent fullIntent = new Intent(activity, BackupActivity.class);
        fullIntent.putExtra("backup", false);
        fullIntent.putExtra("import", true);
        fullIntent.putExtra("name", filename);

        BackupActivity.spanish = spanish > 0.5;

        activity.startActivity(fullIntent);
    }

    /**
     * The text to write travels as the "content" extra and is read back into contentToExport in
     * onCreate. "name" becomes the suggested document title. The same 0.5 threshold on spanish
     * applies as in startImport.
     */
    public static void startExport(String contentToExport, String filename, Activity activity, double spanish) {
        // Launch the backup activity for exporting the save file (possibly to the clipboard)
        Intent fullIntent = new Intent(activity, BackupActivity.class);
        fullIntent.putExtra("content", contentToExport);
        fullIntent.putExtra("name", filename);
        fullIntent.putExtra("import", false);
        fullIntent.putExtra("backup", true);

        BackupActivity.spanish = spanish > 0.5;

        activity.startActivity(fullIntent);
    }

    /**
     * Text written to the chosen document or to the clipboard on export; null when the activity
     * was launched for import.
     */
    private String contentToExport;
    private SharedPreferences settings;
    /**
     * Single editor for the "settings" preferences. Every write through it here uses commit, which
     * stores synchronously before returning.
     */
    private SharedPreferences.Editor settingsEditor;
    /**
     * Centered loading label, hidden until a document read starts or until a recreated instance
     * restores it.
     */
    private TextView statusView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request code 0 is the create-document picker launched for export, and only a successful
        // pick writes anything. A cancelled picker falls to the final else and just finishes.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri uri;
            if (resultData != null) {
                uri = resultData.getData();

                try {
                    // Mode "w" opens the picked document for writing. The bytes come from
                    // String.getBytes, so they use the platform default charset.
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");

                    FileOutputStream fileOutputStream =
                            new FileOutputStream(pfd.getFileDescriptor());
                    fileOutputStream.write(this.contentToExport.getBytes());
                    // Let the document provider know you're done by closing the stream.
                    fileOutputStream.close();
                    pfd.close();

                    GameInterface.exportSuccess = 1;
                } catch (IOException | NullPointerException ignored) {
                    // A failed open or write, including a NullPointerException such as one from a
                    // null contentToExport, leaves the error marker in "backupContent". The
                    // activity still finishes below.
                    this.settingsEditor.putString("backupContent", "error").commit();
                }
                finish();
            } else {
                finish();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Request code 1 is the open-document picker used for import. The read runs on
            // LoadFileTask's background thread, and the activity stays open showing the loading
            // text until onLoadFinished finishes it.
            if (resultData != null) {
                if (this.statusView != null) {
                    this.statusView.setVisibility(View.VISIBLE);
                }
                new LoadFileTask().execute(resultData.getData());
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on each creation so that a value left by an earlier import does not carry over,
        // since static fields outlive instances.
        BackupActivity.loadStatus = 0;

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        // Also when the activity is recreated while the document picker is open: its answer needs these.
        this.settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.settingsEditor = this.settings.edit();
        if (extras != null) {
            this.contentToExport = extras.getString("content");
        }
        this.statusView = new TextView(this);
        this.statusView.setVisibility(View.GONE);

        String titleIOTool;
        String textLoading;
        String titleSaveToClipboard;
        String textSaveToClipboard;
        String titleLoadFromClipboard;
        String textLoadFromClipboard;
        // Title, loading and dialog texts are chosen once here from the static flag; the "no"
        // button text comes from resources instead.
        if (BackupActivity.spanish) {
            titleIOTool = "Cargando";
            textLoading = "Cargando el archivo…";
            titleSaveToClipboard = "Exportar archivo";
            textSaveToClipboard = "¿Exportar archivo de progreso a texto en el portapapeles?";
            titleLoadFromClipboard = "Importar archivo";
            textLoadFromClipboard = "¿Comprobar si el portapapeles contiene texto de archivo de progreso?";
        } else {
            titleIOTool = "Loading";
            textLoading = "Loading the file…";
            titleSaveToClipboard = "Export Save";
            textSaveToClipboard = "Export save file to clipboard as text?";
            titleLoadFromClipboard = "Import Save";
            textLoadFromClipboard = "Check if clipboard contains save file text?";
        }

        this.setTitle(titleIOTool);
        this.statusView.setText(textLoading);
        // The setTextAppearance overload that takes only a style exists from API 23; older
        // versions need the form that also takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.statusView.setTextAppearance(this, android.R.style.TextAppearance_Large);
        } else {
            this.statusView.setTextAppearance(android.R.style.TextAppearance_Large);
        }

        // Both centering rules keep the label in the middle of the screen. The whole view is built
        // in code, with no layout resource.
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(this.statusView, params);

        this.setContentView(layout);

        // Pickers and dialogs start only on first creation. After recreation the picker's result
        // still arrives in onActivityResult of the new instance, and the saved "showImportText"
        // flag restores the loading label instead.
        if (savedInstanceState == null && extras != null) {

            String yesButton;
            if (BackupActivity.spanish) {
                yesButton = "Sí";
            } else {
                yesButton = "Yes";
            }

            // The backup flag wins if both flags are set. With neither set, nothing is launched
            // and the screen just shows its title.
            if (extras.getBoolean("backup")) { // We're exporting
                Intent intent = null;
                // ACTION_CREATE_DOCUMENT exists from API 19, so on older versions intent stays
                // null and the custom action below is tried directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_TITLE, extras.getString("name"));
                }

                // resolveActivity checks that some installed activity can handle the intent before
                // it is started. startActivityForResult would otherwise throw
                // ActivityNotFoundException.
                if (intent != null && intent.resolveActivity(this.getPackageManager()) != null) {
                    GameInterface.exportSuccess = 1.0;
                    this.startActivityForResult(intent, 0);
                } else {
                    // Second attempt with a custom action string, using the same category, type
                    // and title. It launches only if some installed app declares that action.
                    intent = new Intent("com.example.action.CREATE_DOCUMENT");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_TITLE, extras.getString("name"));

                    if (intent.resolveActivity(this.getPackageManager()) != null) {
                        GameInterface.exportSuccess = 1.0;
                        this.startActivityForResult(intent, 0);
                    } else { // No document handlers installed
                        // The title switches and the loading text is blanked, so only the dialog's
                        // question shows.
                        this.setTitle(titleSaveToClipboard);
                        this.statusView.setText("");
                        new AlertDialog.Builder(this)
                                .setMessage(textSaveToClipboard)
                                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The cast works because the service object is
                                        // android.content.ClipboardManager, a subclass of this
                                        // older class. On confirm, the whole contentToExport is
                                        // copied and the activity ends.
                                        ClipboardManager clipboard =
                                                (ClipboardManager) BackupActivity.this
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(BackupActivity.this.contentToExport);
                                        BackupActivity.this.finish();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();

                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    // Dismiss fires after every close of the dialog, including
                                    // button presses, so the activity ends however the dialog goes
                                    // away.
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            } else if (extras.getBoolean("import")) { // We're importing
                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                }

                // Same two-step resolution as for export, but with request code 1, so
                // onActivityResult takes the read branch.
                if (intent != null && intent.resolveActivity(this.getPackageManager()) != null) {
                    GameInterface.exportSuccess = 1.0;
                    this.startActivityForResult(intent, 1);
                } else {
                    intent = new Intent("com.example.action.OPEN_DOCUMENT");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    if (intent.resolveActivity(this.getPackageManager()) != null) {
                        GameInterface.exportSuccess = 1.0;
                        this.startActivityForResult(intent, 1);
                    } else { // No document handlers installed
                        this.setTitle(titleLoadFromClipboard);
                        this.statusView.setText("");
                        new AlertDialog.Builder(this)
                                .setMessage(textLoadFromClipboard)
                                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        ClipboardManager clipboard =
                                                (ClipboardManager) BackupActivity.this
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                        final String textFromClipboard = clipboard.getText().toString();

                                        // Clipboard text is committed to "backupContent" and then
                                        // read back, so the game receives it through the same
                                        // preference path as a file import. Here "error" is only
                                        // the default for a missing entry.
                                        BackupActivity.this.settingsEditor.putString("backupContent",
                                                textFromClipboard)
                                                .commit();

                                        GameInterface.importString =
                                                BackupActivity.this.settings.getString("backupContent",
                                                        "error");
                                        // Set to 1 directly, because no LoadFileTask runs on this
                                        // path.
                                        BackupActivity.loadStatus = 1;
                                        BackupActivity.this.finish();

                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();

                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("showImportText")) {
            // A recreated instance whose predecessor was mid-read shows the loading text again.
            this.statusView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the static loading flag, so the value reflects any LoadFileTask in progress in
        // this process.
        outState.putBoolean("showImportText", BackupActivity.loading);

    }

    /**
     * Reads the picked document off the UI thread. doInBackground delegates to readFileContent,
     * and onPostExecute delegates to onLoadFinished, which runs on the UI thread to publish the
     * result and finish. onPreExecute raises the static loading flag first.
     */
    private class LoadFileTask extends AsyncTask<Uri, Integer, Void> {
        protected Void readFileContent(Uri... params) {
            Uri uri = params[0];

            try {
                // This descriptor is only opened and closed; the text itself comes from the
                // separate input stream below. If either open throws, the outer catch records -1.
                ParcelFileDescriptor pfd = BackupActivity.this.getContentResolver().openFileDescriptor(uri, "r");

                InputStream iS = BackupActivity.this.getContentResolver().openInputStream(uri);
                BackupActivity.loadStatus = 0;
                if (iS != null) {
                    // InputStreamReader without a charset decodes with the platform default.
                    BufferedReader bR = new BufferedReader(new InputStreamReader(iS));
                    try {
                        String contentText = "";
                        String line;
                        // Each line gets a newline appended, so the stored text ends with one even
                        // if the file did not, and CRLF endings become plain newlines. Reading
                        // stops after the first line that pushes the total over 200000 characters,
                        // and that line is kept. With 199990 characters read, a 20-character line
                        // makes 200011 and the loop ends, so the result can exceed the limit by
                        // one line.
                        while ((line = bR.readLine()) != null) {
                            contentText += line + "\n";
                            if (contentText.length() > 200000) {
                                break;
                            }
                        }
                        // Committed from the background thread so that onLoadFinished can read it
                        // back. loadStatus becomes 1 only after this write.
                        BackupActivity.this.settingsEditor.putString("backupContent", contentText).commit();
                        BackupActivity.loadStatus = 1;

                        bR.close();
                    } catch (IOException e) {
                        // A read error after opening leaves whatever was stored earlier in
                        // "backupContent". onLoadFinished then overwrites it with the error marker
                        // because loadStatus is -1.
                        BackupActivity.loadStatus = -1;
                    }
                    iS.close();
                    if (pfd != null) {
                        pfd.close();
                    }
                } else {
                    // An openInputStream result of null counts as a failed read.
                    BackupActivity.loadStatus = -1;
                }

            } catch (IOException e) {
                BackupActivity.loadStatus = -1;
            }
            return null;
        }

        protected void onLoadFinished(Void result) {
            super.onPostExecute(result);

            // Cleared before finishing, so a later state save does not report a read in progress.
            BackupActivity.loading = false;
            if (BackupActivity.loadStatus == -1) {
                BackupActivity.this.settingsEditor.putString("backupContent", "error").commit();
            }

            // Read back in every case: on success it holds the file text, and on failure the
            // "error" marker just written. The same default covers a missing entry.
            GameInterface.importString = BackupActivity.this.settings.getString("backupContent", "error");

            BackupActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Uri... params) {
            return this.readFileContent(params);

        }

        @Override
        protected void onPostExecute(Void result) {
            this.onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BackupActivity.loading = true;
        }
    }
}
