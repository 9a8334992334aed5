/*
 * Hosts the game page from the app's assets in the CustomWebview and bridges Android input, audio
 * and lifecycle events to it. onCreate configures the WebView, loads the page and exposes four
 * helper objects to its JavaScript. Key events go first to the gamepad helper, then to the
 * keyboard helper, then to default dispatch, while generic motion events go to the gamepad helper
 * before the default. Key codes from three controller names are first remapped once that
 * controller's button layout has been probed. Lifecycle callbacks pause and resume the WebView,
 * its timers and the sound helper, and immersive mode is reapplied when focus returns.
 */
package com.norriren.mushymoonhtml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

public class MainActivity extends Activity {
    /**
     * The three mode fields share one scheme: -1 means not yet probed, 1 means remap that
     * controller's buttons, and 0 means pass its codes through. The first non-repeated key event
     * from a device with the matching name decides the value. It then holds for the activity's
     * lifetime for any device with that name.
     */
    private int sonyWirelessMode = -1;
    private int sonyInteractiveMode = -1;
    private int coreWiredMode = -1;
    /**
     * 0 until a touch arrives; the touch listener then sets 1 for a touchscreen and 2 for a mouse.
     * It is a package-visible double.
     */
    double touchSource = 0;
    CustomWebview webView;
    private SoundManager audioEngine;
    private GamepadEngine gamepadEngine;
    private InputStateTracker keyboardEngine;

    private GameInterface gameInterface;

    /**
     * Sticky immersive lets the user swipe the bars back briefly, after which they hide again. The
     * layout flags keep content laid out as if the bars were hidden, so the page does not resize
     * when they appear.
     */
    void setImmersiveMode() {
        this.getWindow().getDecorView().setSystemUiVisibility(// hide status bar and navigation bar
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // When the gamepad helper claims the event, returning true skips the default handling.
        if (this.gamepadEngine.handleMotionEvent(e)) {
            return true;
        } else {
            return super.dispatchGenericMotionEvent(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A missing device gives an empty name, which matches none of the controller names below,
        // so the hasKeys probes never run on a null device.
        String keyDeviceName = event.getDevice() == null ? "" : event.getDevice().getName();

        // Only events with repeat count 0 are remapped, which covers the first down event and the
        // up event. Auto-repeated downs reach the helpers with the unmapped code.
        if (event.getRepeatCount() == 0) {
            // This test is false only for the first wireless controller name, below API 28, while
            // its mode is not 0; that case goes to the outer else. Every other device goes on to
            // the checks for the other two names.
            if (this.sonyWirelessMode == 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ||
                    !keyDeviceName.equals("Sony Computer Entertainment Wireless Controller")) {
                if (this.sonyInteractiveMode == 0 ||
                        !keyDeviceName.equals("Sony Interactive Entertainment Wireless Controller")) {
                    if (this.coreWiredMode != 0 &&
                            keyDeviceName.equals("Core (Plus) Wired Controller")) {
                        if (this.coreWiredMode == -1) {
                            // hasKeys returns one flag per queried code. The layout matches when Z
                            // and C are reported present and THUMBR and DPAD_DOWN absent.
                            if (Arrays.equals(
                                    event.getDevice().hasKeys(KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C,
                                            KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_DOWN),
                                    new boolean[]{true, true, false, false})
                            ) { // Core wired controller
                                this.coreWiredMode = 1;
                            } else {
                                this.coreWiredMode = 0;
                            }

                        }

                        if (this.coreWiredMode == 1) {
                            // Only the local keyCode changes; the KeyEvent passed on keeps its
                            // original code. Here C becomes A and A becomes Y, and B and X stay
                            // put. Y and Z become L1 and R1, L1 and R1 become L2 and R2, L2 and R2
                            // become SELECT and START, and START and SELECT become THUMBR and
                            // THUMBL.
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BUTTON_A:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_B:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_C:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_X:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_Y:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_Z:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_L1:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_R1:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_R2;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_L2:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_R2:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_START;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_START:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_SELECT:
                                    keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                                    break;
                            }
                        }
                    }
                } else {
                    if (this.sonyInteractiveMode == -1) {
                        // The newer layout needs Z, C and START present, with MENU and DPAD_DOWN
                        // absent.
                        if (Arrays.equals(
                                event.getDevice().hasKeys(KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C,
                                        KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU,
                                        KeyEvent.KEYCODE_DPAD_DOWN),
                                new boolean[]{true, true, true, false, false})
                        ) { // Sony controller (new)
                            this.sonyInteractiveMode = 1;
                        } else {
                            this.sonyInteractiveMode = 0;
                        }
                    }

                    if (this.sonyInteractiveMode == 1) {
                        // Face codes shift by one: A to X, B to A, C to B and X to Y. The rest
                        // follow the same shoulder and trigger chain as the wired controller, so a
                        // press reported as B reaches the helpers as A.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BUTTON_A:
                                keyCode = KeyEvent.KEYCODE_BUTTON_X;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_B:
                                keyCode = KeyEvent.KEYCODE_BUTTON_A;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_C:
                                keyCode = KeyEvent.KEYCODE_BUTTON_B;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_X:
                                keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_Y:
                                keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_Z:
                                keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                                break;

                            case KeyEvent.KEYCODE_BUTTON_L1:
                                keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_R1:
                                keyCode = KeyEvent.KEYCODE_BUTTON_R2;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_L2:
                                keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_R2:
                                keyCode = KeyEvent.KEYCODE_BUTTON_START;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_START:
                                keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_SELECT:
                                keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                                break;
                        }
                    }
                }
            } else {
                if (this.sonyWirelessMode == -1) {
                    // The older layout uses the same probe as the wired controller, but this
                    // branch is reached only below API 28.
                    if (Arrays.equals(
                            event.getDevice().hasKeys(KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C,
                                    KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_DOWN),
                            new boolean[]{true, true, false, false})
                    ) { // Sony controller (old)
                        this.sonyWirelessMode = 1;
                    } else {
                        this.sonyWirelessMode = 0;
                    }
                }

                if (this.sonyWirelessMode == 1) {
                    // Same table as for the newer controller, so both names end up with matching
                    // codes.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            keyCode = KeyEvent.KEYCODE_BUTTON_X;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            keyCode = KeyEvent.KEYCODE_BUTTON_A;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_C:
                            keyCode = KeyEvent.KEYCODE_BUTTON_B;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                            break;

                        case KeyEvent.KEYCODE_BUTTON_L1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_START;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_START:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                            break;
                    }
                }
            }
        }
        // The possibly remapped keyCode goes to the helpers. The default dispatch still gets the
        // original event when neither helper claims it.
        if (this.gamepadEngine.handleKeyEvent(keyCode, event)) {
            return true;
        } else if (this.keyboardEngine.handleKeyEvent(keyCode, event)) { // Keyboard events
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the page loads, so the hardware volume keys adjust the music stream while
        // this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        this.setTitle(this.getString(R.string.app_name));

        // findViewById infers its type from the field, so the view declared in the layout must be
        // a CustomWebview.
        this.webView = findViewById(R.id.webGame);
        this.webView.setBackgroundColor(Color.BLACK);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setBlockNetworkImage(false);
        CookieManager.getInstance().setAcceptCookie(false);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setAllowFileAccess(false);
        this.webView.getSettings().setDatabaseEnabled(false);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setGeolocationEnabled(false);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setSaveFormData(false);
        this.webView.getSettings().setSupportMultipleWindows(false);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        this.webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setTextZoom(100);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setAllowContentAccess(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Pages with a file URL may still read other file URLs, such as further assets, while
        // universal access from them stays off.
        this.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        WebView.setWebContentsDebuggingEnabled(false);
        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.webView.getSettings().setEnableSmoothTransition(false);
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.getSettings().setUserAgentString("");

        // Reports the network as offline to the page through navigator's online state.
        this.webView.setNetworkAvailable(false);

        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Mixed-content mode exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // Offscreen pre-raster exists from API 23 and the safe-browsing switch from API 26, so
        // each call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.webView.getSettings().setOffscreenPreRaster(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.webView.getSettings().setSafeBrowsingEnabled(false);
            }
        }


        this.webView.loadUrl("file:///android_asset/game.html");
        this.gameInterface = new GameInterface(this);
        this.webView.addJavascriptInterface(this.gameInterface, "JSInterface");


        this.audioEngine = new SoundManager(this);
        this.webView.addJavascriptInterface(this.audioEngine, "JSAudioEngine");


        // The gamepad and keyboard helpers are the same instances that dispatchKeyEvent and
        // dispatchGenericMotionEvent call, so native input and page scripts share their state.
        this.gamepadEngine = new GamepadEngine();
        this.webView.addJavascriptInterface(this.gamepadEngine, "JSGamepadEngine");


        this.keyboardEngine = new InputStateTracker();
        this.webView.addJavascriptInterface(this.keyboardEngine, "JSKeyboardEngine");


        this.webView.setWebViewClient(new WebViewClient() {
            // Calls stop_all on the sound helper after every finished load, including reloads.
            public void onPageFinished(WebView view, String url) { // Run when the page has finished loading
                MainActivity.this.audioEngine.stop_all();
            }
        });


        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                final InputDevice device = event.getDevice();
                if (device != null) {
                    final int sources = device.getSources();


                    // Touchscreen is tested first, so a device reporting both sources counts as a
                    // touchscreen. Other sources leave the value unchanged.
                    if ((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
                        MainActivity.this.touchSource = 1; // Touchscreen
                    } else if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                        MainActivity.this.touchSource = 2; // Mouse
                    }
                }


                // Returning false lets the WebView handle the touch normally; the listener only
                // records the source.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The sound helper is stopped before the WebView is destroyed and before the superclass
        // call.
        this.audioEngine.stop_all();
        this.webView.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the helpers are paused here; WebView timers, rendering and sounds keep running
        // until onStop.
        this.gamepadEngine.pause();
        this.gameInterface.setShouldPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the three steps taken in onStop; it also runs after a pause that never reached
        // onStop.
        this.webView.onResume();
        this.webView.resumeTimers();
        this.audioEngine.resumeAllSounds();

        this.setImmersiveMode();

        this.webView.requestFocus();
    }

    @Override
    public void onStop() {
        // pauseTimers halts JavaScript timers for every WebView in the process, not only this one.
        // It is paired with resumeTimers in onResume.
        this.webView.pauseTimers();
        this.webView.onPause();
        this.audioEngine.pauseAllSounds();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns after dialogs, the notification shade or another window, and the bars may
        // have been shown meanwhile, so immersive mode is applied again.
        if (hasFocus) {
            this.setImmersiveMode();
        }
    }
}
