/*
 * Robolectric tests of the bridge object that MainActivity registers as "JSInterface". Save export
 * and import go through a BackupActivity. It opens the system document picker when an app handles
 * the request, and otherwise offers the clipboard in a dialog. The tests also cover English and
 * Spanish question and message dialogs, device queries, the game cursor, captured pointer
 * movement, the pause flag and quitting. Results that the page polls are returned once and then go
 * back to their "no result" value.
 */
package com.norriren.mushymoonhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GameInterfaceTest {
    /**
     * Gives each test fresh files to stand in for the documents a picker returns.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameInterface game;

    @Before
    public void launch() {
        // These are static, so they would carry over from one test to the next without this reset.
        // "noResult" and -1 are what the getters return when nothing is waiting.
        GameInterface.importString = "noResult";
        GameInterface.exportSuccess = -1;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The same object the page reaches, taken from the WebView's registered interfaces.
        game = (GameInterface) shadowOf(activity.webView).getJavascriptInterface("JSInterface");
    }

    private void documentApp(String action) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "documents";
        app.activityInfo.name = "documents.Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), app);
    }

    // Runs the BackupActivity that the bridge asked for.
    private BackupActivity backup() {
        // Takes the intent of the most recent startActivity call, so each call needs a new request
        // from the bridge.
        return Robolectric.buildActivity(BackupActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence message() {
        return shadowOf(dialog()).getMessage();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idles the main looper so that work the button posts runs before the test checks its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // The screen turns while the document picker is open: the picker's answer reaches a new BackupActivity.
    private static BackupActivity turned(BackupActivity backup) {
        // A non-null Bundle makes onCreate see a saved state, as it does after the activity is
        // recreated.
        return Robolectric.buildActivity(BackupActivity.class, backup.getIntent()).setup(new Bundle()).get();
    }

    @Test
    public void exportWritesTheSaveToTheChosenFileOrTheClipboard() throws Exception {
        documentApp(Intent.ACTION_CREATE_DOCUMENT);
        // The last argument chooses the language. 0 gives the English texts, and 1 gives the
        // Spanish ones, as the clipboard test shows.
        game.exportSave("Mushy Moon", "level=3;coins=12", 0);
        BackupActivity backup = backup();
        ShadowActivity.IntentForResult request = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("Mushy Moon", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        backup = turned(backup);
        File file = folder.newFile("save.txt");
        // Replying with request.intent keeps the request code of the original call, so the result
        // reaches the recreated activity's handler.
        shadowOf(backup).receiveResult(request.intent, BackupActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("level=3;coins=12", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The delta of 0 makes the double that getExportSuccess returns compare exactly with 1.
        assertEquals(1, game.getExportSuccess(), 0);
        assertTrue(backup.isFinishing());
    }

    @Test
    public void exportWithoutADocumentAppOffersTheClipboard() {
        game.exportSave("Mushy Moon", "level=3;coins=12", 0);
        BackupActivity backup = backup();
        assertEquals("Export save file to clipboard as text?", message());
        // Yes copies the save text and finishes BackupActivity.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("level=3;coins=12", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(backup.isFinishing());

        game.exportSave("Mushy Moon", "other", 1);
        backup = backup();
        assertEquals("¿Exportar archivo de progreso a texto en el portapapeles?", message());
        assertEquals("Sí", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        // No leaves the clipboard holding the first export, not "other".
        assertEquals("level=3;coins=12", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(backup.isFinishing());
    }

    private BackupActivity importFile(Uri uri, boolean turn) {
        game.importSave(0);
        BackupActivity backup = backup();
        ShadowActivity.IntentForResult request = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // With turn set, the answer goes to a recreated BackupActivity, as in the export test.
        if (turn) backup = turned(backup);
        shadowOf(backup).receiveResult(request.intent, BackupActivity.RESULT_OK, new Intent().setData(uri));
        // Lets the read posted after the result finish before the test reads the import string.
        shadowOf(Looper.getMainLooper()).idle();
        return backup;
    }

    @Test
    public void importReadsTheChosenFileOnceOrGivesError() throws Exception {
        // Runs AsyncTask work on the calling thread, so the file read completes inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        documentApp(Intent.ACTION_OPEN_DOCUMENT);
        File file = folder.newFile("save.txt");
        Files.write(file.toPath(), "level=3\ncoins=12".getBytes(StandardCharsets.UTF_8));

        assertTrue(importFile(Uri.fromFile(file), false).isFinishing());
        // Each line read gets a newline, so the file "level=3\ncoins=12" comes back as
        // "level=3\ncoins=12\n".
        assertEquals("level=3\ncoins=12\n", game.getImportString());
        // Reading the result consumes it; the next read gives "noResult" again.
        assertEquals("noResult", game.getImportString());

        // A file that does not exist, picked after a screen turn, yields "error" instead of text.
        importFile(Uri.fromFile(new File(folder.getRoot(), "missing.txt")), true);
        assertEquals("error", game.getImportString());
    }

    @Test
    public void importWithoutADocumentAppTakesTheClipboard() {
        clipboard().setPrimaryClip(ClipData.newPlainText("save", "level=5"));
        // The call returns "noResult" at once; the clipboard text only arrives later through
        // getImportString.
        assertEquals("noResult", game.importSave(0));
        backup();
        assertEquals("Check if clipboard contains save file text?", message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("level=5", game.getImportString());
        assertEquals("noResult", game.getImportString());
    }

    // The page calls the bridge on the WebView's own background thread.
    private static void fromPage(Runnable call) throws InterruptedException {
        // The dialog calls are made off the main thread, then the thread is joined and the main
        // looper idled so the dialog has been shown.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void questionsAnswerOnceAndDialogsNameTheirButton() throws InterruptedException {
        fromPage(() -> game.showQuestion("Quit the game?"));
        assertEquals("Yes", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // While the question is unanswered the result is -1.
        assertEquals(-1, game.getQuestionResult(), 0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, game.getQuestionResult(), 0);
        // Like the import string, the answer is read once and then resets to -1.
        assertEquals(-1, game.getQuestionResult(), 0);

        fromPage(() -> game.showQuestion("¿Salir del juego?"));
        // A Spanish question gets Spanish buttons.
        assertEquals("Sí", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, game.getQuestionResult(), 0);

        fromPage(() -> game.showQuestion("Quit the game?"));
        // Dismissing the dialog without a button counts as "no", which is 0.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, game.getQuestionResult(), 0);

        // The second argument picks the button text: 0 gives "OK" and 1 gives "Okey".
        fromPage(() -> game.showDialog("Saved.", 0));
        assertEquals("Saved.", message());
        assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        fromPage(() -> game.showDialog("Guardado.", 1));
        assertEquals("Okey", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private MotionEvent from(InputDevice device, MotionEvent event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        return event;
    }

    private static MotionEvent motion(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void deviceQueriesAnswerForThisDevice() {
        // With no mouse-source device registered the answer is 0, and it turns to 1 once one is
        // added to the shadow InputManager.
        assertEquals(0, game.isMouseConnected(), 0);
        InputDevice mouse = InputDeviceBuilder.newBuilder().setId(7).setName("Mouse").setSources(InputDevice.SOURCE_MOUSE).build();
        ((ShadowInputManager) Shadow.extract(activity.getSystemService(InputManager.class))).addInputDevice(mouse);
        assertEquals(1, game.isMouseConnected(), 0);

        assertEquals(0, game.IsTVDevice(), 0);
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(1, game.IsTVDevice(), 0);

        // The "nokeys" and "qwerty" qualifiers change the configuration's keyboard type, which the
        // bridge's answer follows.
        RuntimeEnvironment.setQualifiers("+nokeys");
        assertEquals(0, game.isHardwareKeyboardAvailable(), 0);
        RuntimeEnvironment.setQualifiers("+qwerty");
        assertEquals(1, game.isHardwareKeyboardAvailable(), 0);

        // In the default test environment all three queries answer 1, hence the sum of 3.
        assertEquals(3, game.canChangeCursor() + game.default_to_60_fps() + game.pointer_lock_support(), 0);
        // A device that reports low RAM no longer defaults to 60 fps.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_RAM_LOW, true);
        assertEquals(0, game.default_to_60_fps(), 0);

        InputDevice screen = InputDeviceBuilder.newBuilder().setId(8).setSources(InputDevice.SOURCE_TOUCHSCREEN).build();
        activity.webView.dispatchTouchEvent(from(screen, motion(MotionEvent.ACTION_DOWN, 10, 10)));
        // The last touch from a touchscreen gives 1, and one from a mouse gives 2.
        assertEquals(1, game.touchOrMouse(), 0);
        activity.webView.dispatchTouchEvent(from(mouse, motion(MotionEvent.ACTION_DOWN, 10, 10)));
        assertEquals(2, game.touchOrMouse(), 0);
    }

    @Test
    public void cursorAndCapturedPointerMovement() {
        // -1 hides the cursor. The null icon is both set on the view and returned for hover
        // events, so the view's own icon cannot override it.
        game.setGameCursor(-1);
        PointerIcon hidden = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL);
        assertEquals(hidden, activity.webView.getPointerIcon());
        assertEquals(hidden, activity.webView.onResolvePointerIcon(motion(MotionEvent.ACTION_HOVER_MOVE, 1, 1), 0));
        // 2 sets a custom bitmap icon.
        game.setGameCursor(2);
        assertEquals(PointerIcon.TYPE_CUSTOM, activity.webView.getPointerIcon().getType());

        // Robolectric has no window server to grant pointer capture: the view gets the captured events as Android hands them on.
        activity.webView.onCapturedPointerEvent(motion(MotionEvent.ACTION_MOVE, 3, 4));
        activity.webView.onCapturedPointerEvent(motion(MotionEvent.ACTION_MOVE, 5, -1));
        // The two captured moves add up to 3 + 5 = 8 in x and 4 + (-1) = 3 in y, and the getters
        // return these as -8 and -3.
        assertEquals(-8, game.pointer_get_x(), 0);
        assertEquals(-3, game.pointer_get_y(), 0);
        // Reading the movement resets it, so the next reads give 0.
        assertEquals(0, game.pointer_get_x() + game.pointer_get_y(), 0);
    }

    @Test
    public void pauseIsFlaggedOnceAndQuitFinishes() {
        // Pausing the activity raises the flag, which the page reads once.
        controller.pause();
        assertEquals(1, game.getShouldPause(), 0);
        assertEquals(0, game.getShouldPause(), 0);
        game.quit_game();
        assertTrue(activity.isFinishing());
    }
}
