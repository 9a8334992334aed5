/*
 * Tracks the buttons and axes of each gamepad or joystick and hands them to the page as text once
 * per frame. Key and motion events fill a per-device state, which is created on the first event
 * from each device id. tick() advances every state and writes one line per controller, in the
 * order the controllers first appeared. pause() and every public entry point are synchronized on
 * the engine, because the input handlers and the page's tick() calls share the controller list and
 * its arrays.
 */
package com.norriren.mushymoonhtml;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

class GamepadEngine {
    /**
     * Adds the latest value of each axis, indexed like AXES, to the key lists that DeviceState
     * keeps.
     */
    private static class ControllerState extends InputStateTracker.DeviceState {
        final float[] axes = new float[AXES.length];
    }

    // Sticks, triggers and hat, in the order that tick() reports them.
    private static final int[] AXES = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y
    };

    /**
     * Controllers are only ever added, so a device that goes away keeps its line in the tick()
     * output.
     */
    private final ArrayList <ControllerState> controllers = new ArrayList <ControllerState>();

    private ControllerState controllerFor(InputEvent event) {
        for (ControllerState state: controllers) {
            if (state.deviceId == event.getDeviceId()) return state;
        }

        // First event of this controller.
        ControllerState newController = new ControllerState();
        newController.deviceId = event.getDeviceId();
        newController.deviceName = event.getDevice() == null ? "" : event.getDevice().getName();
        controllers.add(newController);
        return newController;
    }

    /**
     * Requires every bit of source, not just one. SOURCE_GAMEPAD shares its class bit with
     * SOURCE_KEYBOARD, so a test for any bit would let keyboard keys through.
     */
    private static boolean hasSource(InputEvent event, int source) {
        return (event.getSource() & source) == source;
    }

    public synchronized boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Only gamepad and joystick events are handled; keyboards go on to the keyboard engine.

        if (!hasSource(event, InputDevice.SOURCE_GAMEPAD) && !hasSource(event, InputDevice.SOURCE_JOYSTICK)) {
            return false;
        }

        // A repeat count above zero means auto-repeat of a held button, which must not be counted
        // as a new press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Presses and releases are only queued here; advance() in tick() turns them into the
            // lists that are reported.
            InputStateTracker.addKey(controllerFor(event).pendingPresses, keyCode);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            InputStateTracker.addKey(controllerFor(event).releasedKeys, keyCode);
        }

        return true;
    }

    public synchronized boolean handleMotionEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE || !hasSource(event, InputDevice.SOURCE_JOYSTICK)) {
            return false;
        }

        final ControllerState state = controllerFor(event);
        // Each event overwrites all eight values, so only the last event before a tick is
        // reported.
        for (int i = 0; i < AXES.length; i++) {
            state.axes[i] = event.getAxisValue(AXES[i]);
        }

        return true;
    }

    // Release every button and centre every axis, so that nothing stays held when the app comes back.
    synchronized void pause() {
        for (ControllerState state: controllers) {
            // Held keys and presses not yet reported both become releases, which the next tick()
            // reports.
            InputStateTracker.mergeKeys(state.releasedKeys, state.heldKeys);
            InputStateTracker.mergeKeys(state.releasedKeys, state.pendingPresses);
            Arrays.fill(state.axes, 0);
        }
    }

    private static void appendKeys(StringBuilder sb, int[] keys) {
        boolean first = true;
        for (int v: keys) {
            // A slot of -1 is empty and is skipped. The trailing colon is written even for an
            // empty list, so {96, -1, 19} gives "96,19:" and no keys give ":", which keeps every
            // field in its place.
            if (v == -1) continue;
            if (!first) sb.append(',');
            sb.append(v);
            first = false;
        }
        sb.append(':');
    }

    @JavascriptInterface
    public synchronized String tick() {
        // Output format, one line per controller:
        //
        // [id]:[pressed]:[held]:[released]:[axes]:[name]

        final StringBuilder sb = new StringBuilder();

        for (ControllerState state: controllers) {
            state.advance();

            if (sb.length() > 0) sb.append('\n');
            sb.append(state.deviceId).append(':');
            appendKeys(sb, state.pressedKeys);
            appendKeys(sb, state.heldKeys);
            appendKeys(sb, state.pendingReleases);
            for (int i = 0; i < AXES.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(state.axes[i]);
            }
            // Line breaks in the name become spaces, so a name cannot start a new controller line.
            sb.append(':').append(state.deviceName.replace('\n', ' '));
        }

        return sb.toString();
    }
}
