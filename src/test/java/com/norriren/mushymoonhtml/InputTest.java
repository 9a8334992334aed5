/*
 * Robolectric tests of the keyboard bridge ("JSKeyboardEngine") and the gamepad bridge
 * ("JSGamepadEngine"). They register fake input devices with the shadow InputManager and attach
 * them to key and motion events. The events are dispatched through MainActivity, and the tests
 * parse the colon- and comma-separated text that each tick() returns. They check that a key is
 * reported as pressed, held and released over three ticks, and that controllers recognised by name
 * and key set get their buttons remapped. They also check that axes are reported and that pausing
 * the activity leaves nothing held.
 */
package com.norriren.mushymoonhtml;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Gamepads report both sources; the gamepad engine accepts an event that carries either one.
     */
    private static final int GAMEPAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private InputStateTracker keyboard;
    private GamepadEngine gamepads;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        keyboard = (InputStateTracker) shadowOf(activity.webView).getJavascriptInterface("JSKeyboardEngine");
        gamepads = (GamepadEngine) shadowOf(activity.webView).getJavascriptInterface("JSGamepadEngine");
    }

    private InputDevice device(int id, String name, int sources, int... keys) {
        InputDevice device = InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(sources).build();
        ShadowInputManager inputManager = Shadow.extract(activity.getSystemService(InputManager.class));
        inputManager.addInputDevice(device);
        // The keys a device claims to have; the remapping tests change this list to pass or fail
        // the controller check.
        inputManager.addInputDeviceKeys(id, keys);
        return device;
    }

    private <T extends InputEvent> T from(InputDevice device, T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        return event;
    }

    private boolean key(InputDevice device, int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        // The device id and sources are copied into the event, so the engines see it as coming
        // from that device. The result tells whether the activity consumed the key.
        return activity.dispatchKeyEvent(from(device, new KeyEvent(now, now, action, keyCode, 0, 0,
                device.getId(), 0, 0, device.getSources())));
    }

    private void tap(InputDevice device, int keyCode) {
        key(device, KeyEvent.ACTION_DOWN, keyCode);
        key(device, KeyEvent.ACTION_UP, keyCode);
    }

    // Field `field` of line `line` of a tick() result, with empty (-1) slots left out.
    private static String keys(String tick, int line, int field) {
        List<String> found = new ArrayList<>();
        // The limit of -1 keeps empty trailing fields, so "5:96:" splits into "5", "96" and "". An
        // empty field then splits to a single "", which the isEmpty check drops.
        for (String key : tick.split("\n", -1)[line].split(":", -1)[field].split(",")) {
            if (!key.isEmpty() && !key.equals("-1")) found.add(key);
        }
        return String.join(",", found);
    }

    @Test
    public void keyboardKeysShowPressedHeldAndReleasedOverThreeFrames() {
        InputDevice kbd = device(1, "Keyboard", InputDevice.SOURCE_KEYBOARD);
        keyboard.tick(); // the keyboard gets its device line

        key(kbd, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // A key pressed before a tick appears as both pressed and held in that tick.
        String frame1 = keyboard.tick();
        key(kbd, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        String frame2 = keyboard.tick();
        key(kbd, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        key(kbd, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        String frame3 = keyboard.tick();

        // frame part: [pressed]:[held]:[released]
        assertEquals(Arrays.asList("29", "29", ""), Arrays.asList(keys(frame1, 0, 0), keys(frame1, 0, 1), keys(frame1, 0, 2)));
        // The held keys are sorted because their order in the tick output is not what the test
        // checks.
        assertEquals(Arrays.asList("66", "29,66", ""), Arrays.asList(keys(frame2, 0, 0), sorted(keys(frame2, 0, 1)), keys(frame2, 0, 2)));
        assertEquals(Arrays.asList("", "", "29,66"), Arrays.asList(keys(frame3, 0, 0), keys(frame3, 0, 1), sorted(keys(frame3, 0, 2))));
        // device line: [active]:[id]:[pressed]:[held]:[released]:[name]
        assertEquals("true:1", frame1.split("\n")[1].substring(0, 6));
        assertEquals(Arrays.asList("29", "29", ""), Arrays.asList(keys(frame1, 1, 2), keys(frame1, 1, 3), keys(frame1, 1, 4)));
        assertEquals(Arrays.asList("66", "29,66", ""), Arrays.asList(keys(frame2, 1, 2), sorted(keys(frame2, 1, 3)), keys(frame2, 1, 4)));
        assertEquals(Arrays.asList("", "", "29,66"), Arrays.asList(keys(frame3, 1, 2), keys(frame3, 1, 3), sorted(keys(frame3, 1, 4))));
        assertEquals("Keyboard", frame3.split("\n")[1].split(":")[5]);

        key(kbd, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1);
        // F1 shows up in no pressed field of the keyboard line.
        assertEquals("", keys(keyboard.tick(), 0, 0));

        // A key that the system synthesizes has no input device behind it.
        long now = SystemClock.uptimeMillis();
        // A key from the virtual keyboard id still counts as a keyboard key: KEYCODE_B is reported
        // as 30.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        assertEquals("30", keys(keyboard.tick(), 0, 0));
    }

    private static String sorted(String csv) {
        // An empty input stays empty, because "" splits to a single "".
        String[] parts = csv.split(",");
        Arrays.sort(parts);
        return String.join(",", parts);
    }

    // The button code that the gamepad engine gets for BUTTON_A from each controller.
    private String buttonAFrom(InputDevice... controllers) {
        StringBuilder codes = new StringBuilder();
        for (InputDevice controller : controllers) {
            // Pressed and released before the tick, the button still shows in the pressed field of
            // that tick.
            tap(controller, KeyEvent.KEYCODE_BUTTON_A);
            String tick = gamepads.tick();
            // Each controller's line is added at the end when it is first seen, so the last line
            // belongs to the controller just tapped.
            codes.append(keys(tick, tick.split("\n").length - 1, 1)).append(' ');
        }
        return codes.toString().trim();
    }

    @Test
    public void controllersRecognisedByTheirKeysGetTheirButtonsRemapped() {
        InputDevice sony = device(2, "Sony Interactive Entertainment Wireless Controller", GAMEPAD,
                KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_START);
        InputDevice core = device(3, "Core (Plus) Wired Controller", GAMEPAD,
                KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C);
        InputDevice other = device(4, "Generic Gamepad", GAMEPAD,
                KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_START);

        // With Z, C and START the Sony-named pad reports BUTTON_A as BUTTON_X, and with Z and C
        // the Core-named pad reports it as BUTTON_Y. The generic pad keeps BUTTON_A even though it
        // has the same keys.
        assertEquals(KeyEvent.KEYCODE_BUTTON_X + " " + KeyEvent.KEYCODE_BUTTON_Y + " " + KeyEvent.KEYCODE_BUTTON_A,
                buttonAFrom(sony, core, other));
    }

    @Test
    public void controllersThatFailTheirKeyCheckKeepTheirCodes() {
        // The extra MENU key here, and THUMBR on the Core pad below, make each pad fail its check,
        // so neither is remapped.
        InputDevice sony = device(2, "Sony Interactive Entertainment Wireless Controller", GAMEPAD,
                KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU);
        InputDevice core = device(3, "Core (Plus) Wired Controller", GAMEPAD,
                KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_THUMBR);

        assertEquals(KeyEvent.KEYCODE_BUTTON_A + " " + KeyEvent.KEYCODE_BUTTON_A, buttonAFrom(sony, core));
    }

    @Test
    public void controllerButtonsAndAxesShowPerControllerAndPauseLeavesNothingHeld() {
        InputDevice pad = device(5, "Generic Gamepad", GAMEPAD);
        InputDevice kbd = device(1, "Keyboard", InputDevice.SOURCE_KEYBOARD);
        // Gives the keyboard its device line before any key is pressed.
        keyboard.tick();

        key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP); // a key that the keyboard engine tracks too
        key(kbd, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        // One value per axis, in the order GamepadEngine reports them.
        float[] values = {0.5f, -0.25f, 0.75f, -1f, 1f, 0.125f, -1f, 1f};
        int[] names = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        for (int i = 0; i < names.length; i++) axes.setAxisValue(names[i], values[i]);
        long now = SystemClock.uptimeMillis();
        // The event carries the joystick source and ACTION_MOVE, the only case the gamepad engine
        // takes for axes.
        activity.dispatchGenericMotionEvent(from(pad, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1f, 1f, pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0)));

        String frame1 = gamepads.tick();
        // The keyboard engine reports only KEYCODE_A (29); the pad's DPAD_UP (19) stays out of the
        // keyboard's pressed field.
        assertEquals("29", keys(keyboard.tick(), 0, 0));
        key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        String frame2 = gamepads.tick();
        controller.pause();
        String frame3 = gamepads.tick();

        // one line, for the pad alone: [id]:[pressed]:[held]:[released]:[axes]:[name]
        assertEquals(1, frame1.split("\n").length);
        // DPAD_UP (19) and BUTTON_A (96) are both pressed and held. The axes come back as Java's
        // float text, for example -1f as "-1.0".
        assertEquals(Arrays.asList("5", "19,96", "19,96", "", "0.5,-0.25,0.75,-1.0,1.0,0.125,-1.0,1.0", "Generic Gamepad"),
                Arrays.asList(keys(frame1, 0, 0), sorted(keys(frame1, 0, 1)), sorted(keys(frame1, 0, 2)),
                        keys(frame1, 0, 3), frame1.split(":")[4], frame1.split(":")[5]));
        // After BUTTON_A goes up, only DPAD_UP is held and 96 is reported once as released.
        assertEquals(Arrays.asList("", "19", "96"), Arrays.asList(keys(frame2, 0, 1), keys(frame2, 0, 2), keys(frame2, 0, 3)));
        // Pausing releases the still-held DPAD_UP and resets every axis to 0.0.
        assertEquals(Arrays.asList("", "", "19", "0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0"),
                Arrays.asList(keys(frame3, 0, 1), keys(frame3, 0, 2), keys(frame3, 0, 3), frame3.split(":")[4]));
    }
}
