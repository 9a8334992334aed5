/*
 * Turns Android key events into per-frame key state that a WebView script polls. handleKeyEvent
 * filters to keyboard-source events for a fixed set of keys. It queues first presses and releases
 * in tracker-wide arrays and in the DeviceState whose id matches the event. Each tick refreshes
 * the list of keyboard devices, advances every present device and the tracker-wide arrays by one
 * frame, and returns all of it as text. Between ticks, queued events only accumulate; nothing
 * reaches the pressed, held or released lists until tick runs. Both public methods lock this
 * tracker, so an event and a tick never interleave.
 */
package com.norriren.mushymoonhtml;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

class InputStateTracker {
    /**
     * One keyboard device's key state, kept in the same five-array scheme as the tracker-wide
     * fields. States are never removed from the list; when a device disappears its state is marked
     * inactive and may be reused by the next new device.
     */
    static class DeviceState {
        final int[] pressedKeys = new int[TRACKED_KEYS_LIMIT];
        final int[] pendingPresses = new int[TRACKED_KEYS_LIMIT];
        final int[] heldKeys = new int[TRACKED_KEYS_LIMIT];
        final int[] pendingReleases = new int[TRACKED_KEYS_LIMIT];
        final int[] releasedKeys = new int[TRACKED_KEYS_LIMIT];
        String deviceName;
        int deviceId;
        /**
         * Cleared at the start of every tick and set again only for states whose device is still
         * present as a keyboard.
         */
        boolean active = true;

        // -1 marks an empty slot.
        DeviceState() {
            Arrays.fill(pressedKeys, -1);
            Arrays.fill(pendingPresses, -1);
            Arrays.fill(heldKeys, -1);
            Arrays.fill(pendingReleases, -1);
            Arrays.fill(releasedKeys, -1);
        }

        /**
         * Advances one frame: pressedKeys becomes exactly the presses queued since the last tick,
         * and heldKeys gains them. pendingReleases becomes exactly the releases queued, and
         * heldKeys loses those. Example: 29 pressed and released within one frame ends in
         * pressedKeys and pendingReleases but not in heldKeys. After this step, pendingReleases
         * holds this frame's releases, and tick prints it as the device's released list.
         */
        void advance() {
            // Move pending key presses over to current state object.

            Arrays.fill(pressedKeys, -1);
            mergeKeys(pressedKeys, pendingPresses);
            Arrays.fill(pendingPresses, -1);

            // Transfer current pressed keys to held.

            mergeKeys(heldKeys, pressedKeys);

            // Move released keys into pending release, and delete current state's release.

            Arrays.fill(pendingReleases, -1);
            mergeKeys(pendingReleases, releasedKeys);
            Arrays.fill(releasedKeys, -1);

            // Remove released keys from held next-state.

            removeKeys(heldKeys, pendingReleases);
        }
    }

    /**
     * Every key array has this many slots; once all are filled, addKey and mergeKeys drop further
     * keys without notice.
     */
    private static final int TRACKED_KEYS_LIMIT = 10;

    /**
     * Grows by one whenever a keyboard device appears and no inactive state is free; it never
     * shrinks.
     */
    private ArrayList <DeviceState> devices = new ArrayList <DeviceState>();

    /**
     * Tracker-wide state merged across all devices: pressedFrame and releasedFrame hold the keys
     * of the latest tick, heldKeys persists between ticks, and the pending arrays collect events
     * until the next tick.
     */
    private final int[] pressedFrame = new int[TRACKED_KEYS_LIMIT];
    private final int[] pendingPresses = new int[TRACKED_KEYS_LIMIT];
    private final int[] heldKeys = new int[TRACKED_KEYS_LIMIT];
    private final int[] releasedFrame = new int[TRACKED_KEYS_LIMIT];
    private final int[] pendingReleases = new int[TRACKED_KEYS_LIMIT];

    // -1 marks an empty slot.
    InputStateTracker() {
        Arrays.fill(pressedFrame, -1);
        Arrays.fill(pendingPresses, -1);
        Arrays.fill(heldKeys, -1);
        Arrays.fill(releasedFrame, -1);
        Arrays.fill(pendingReleases, -1);
    }

    /**
     * Copies each key of srcArr that dstArr lacks into dstArr's highest-index empty slot, scanning
     * the source from the end. Example: src [-1,5,7] and dst [3,-1,-1] give dst [3,5,7]; 7 goes to
     * index 2, then 5 to index 1. Keys beyond dstArr's free slots are lost.
     */
    static void mergeKeys(int[] dstArr, int[] srcArr) {
        for (int srcIdx = srcArr.length - 1; srcIdx >= 0; srcIdx--) {
            final int srcKey = srcArr[srcIdx];

            // Skipping keys already present means a merge never puts the same key in two slots.
            if (srcKey == -1 || containsKey(dstArr, srcKey)) continue;

            for (int dstIdx = dstArr.length - 1; dstIdx >= 0; dstIdx--) {
                if (dstArr[dstIdx] == -1) {
                    dstArr[dstIdx] = srcKey;
                    break;
                }
            }
        }
    }

    private static boolean containsKey(int[] arr, int key) {
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] == key) return true;
        }

        return false;
    }

    /**
     * Writes key into the highest-index empty slot without checking for duplicates; if no slot
     * holds -1 the key is dropped.
     */
    static void addKey(int[] arr, int key) {
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] == -1) {
                arr[i] = key;
                break;
            }
        }
    }

    /**
     * Empties every slot of arr whose value appears in keys. Empty slots in keys also match empty
     * slots in arr, which just rewrites -1 over -1.
     */
    private static void removeKeys(int[] arr, int[] keys) {
        for (int arrIdx = arr.length - 1; arrIdx >= 0; arrIdx--) {
            int arrKey = arr[arrIdx];
            if (containsKey(keys, arrKey)) {
                arr[arrIdx] = -1;
            }
        }
    }

    /**
     * Returns true for every listed keyboard key event, including repeats and actions other than
     * down and up, so those count as consumed; only first downs and ups change state.
     */
    public synchronized boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Only keyboard-source events are handled.

        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) != InputDevice.SOURCE_KEYBOARD) {
            return false;
        }

        // Any key code outside these ranges and single codes is left unconsumed; the ranges rely
        // on the contiguous numbering of the KeyEvent constants.
        if ((keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z) // a-z
        && (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER) // D-pad up/down/left/right/center
        && (keyCode < KeyEvent.KEYCODE_DPAD_UP_LEFT || keyCode > KeyEvent.KEYCODE_DPAD_DOWN_RIGHT) // diagonal D-pad
        && keyCode != KeyEvent.KEYCODE_BACK // Back
        && keyCode != KeyEvent.KEYCODE_SPACE // space
        && keyCode != KeyEvent.KEYCODE_MENU // menu
        && keyCode != KeyEvent.KEYCODE_ESCAPE // esc
        && keyCode != KeyEvent.KEYCODE_DEL // Backspace
        && keyCode != KeyEvent.KEYCODE_ENTER // Enter
        && (keyCode < KeyEvent.KEYCODE_NUMPAD_0 || keyCode > KeyEvent.KEYCODE_NUMPAD_ENTER) // numpad
        && (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) // numbers
        && keyCode != KeyEvent.KEYCODE_EQUALS // =+
        && keyCode != KeyEvent.KEYCODE_TAB // Tab
        && keyCode != KeyEvent.KEYCODE_BREAK // Break
        && (keyCode < KeyEvent.KEYCODE_SHIFT_LEFT || keyCode > KeyEvent.KEYCODE_SHIFT_RIGHT) // ShiftL,ShiftR
        && (keyCode < KeyEvent.KEYCODE_CTRL_LEFT || keyCode > KeyEvent.KEYCODE_CTRL_RIGHT) // CtrlL,CtrlR
        && (keyCode < KeyEvent.KEYCODE_ALT_LEFT || keyCode > KeyEvent.KEYCODE_ALT_RIGHT) // AltL,AltR
        && keyCode != KeyEvent.KEYCODE_PAGE_UP // PageUp
        && keyCode != KeyEvent.KEYCODE_PAGE_DOWN // PageDown
        ) {
            // Unimportant key
            return false;
        }

        boolean isDownEvent = (event.getAction() == KeyEvent.ACTION_DOWN);
        // Downs with a repeat count above zero are auto-repeats and are ignored, so a held key is
        // queued once.
        if (isDownEvent && event.getRepeatCount() == 0) {
            final int deviceId = event.getDeviceId();
            for (DeviceState state: devices) {
                if (state.deviceId != deviceId) continue;
                // Numpad Enter is stored as Enter. The rewrite happens only when a state for this
                // device exists, and the rewritten code then also goes to the tracker-wide queue
                // below.
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            	    keyCode = KeyEvent.KEYCODE_ENTER;
                addKey(state.pendingPresses, keyCode);
                break;
            }

            // The tracker-wide queue takes each key once, even if several devices press it before
            // the next tick.
            if (!containsKey(pendingPresses, keyCode)) {
                addKey(pendingPresses, keyCode);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            final int deviceId = event.getDeviceId();
            for (DeviceState state: devices) {
                if (state.deviceId != deviceId) continue;
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            	    keyCode = KeyEvent.KEYCODE_ENTER;
                addKey(state.releasedKeys, keyCode);
                break;
            }

            if (!containsKey(pendingReleases, keyCode)) {
                addKey(pendingReleases, keyCode);
            }
        }

        return true;
    }

    /**
     * Called from page script through the WebView bridge, which runs it on a thread other than the
     * one delivering key events; the lock shared with handleKeyEvent keeps the two apart.
     */
    @JavascriptInterface
    public synchronized String tick() {
        final int[] deviceIds = InputDevice.getDeviceIds();

        // Clear active state.

        for (DeviceState state: devices) {
            state.active = false;
        }

        for (int deviceId: deviceIds) {
            final InputDevice device = InputDevice.getDevice(deviceId);

            // Only devices that report a keyboard source get or keep a state; any state whose
            // device lacks that source stays inactive.
            if ((device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                boolean found = false;

                for (DeviceState state: devices) {
                    if (state.deviceId != deviceId) continue;

                    state.active = true;

                    state.advance();

                    found = true;
                    break;
                }

                if (!found) {
                    // New device! Populate an inactive device state object.

                    for (DeviceState state: devices) {
                        if (state.active) continue;

                        // This is now an active state.

                        Arrays.fill(state.heldKeys, -1);
                        // A reused state starts with empty arrays and is not advanced this tick,
                        // so its lists stay empty until the next one.
                        Arrays.fill(state.pressedKeys, -1);
                        Arrays.fill(state.pendingReleases, -1);
                        Arrays.fill(state.pendingPresses, -1);
                        Arrays.fill(state.releasedKeys, -1);

                        state.active = true;
                        state.deviceName = device.getName();
                        state.deviceId = device.getId();
                        found = true;
                        break;
                    }
                }

                // A freshly created state also skips advance this tick; its arrays start empty
                // from the constructor.
                if (!found) {
                    // We are out of device state objects, so create a new one.
                    DeviceState newDevice = new DeviceState();
                    newDevice.deviceName = device.getName();
                    newDevice.deviceId = device.getId();
                    devices.add(newDevice);
                }
            }
        }

        // Move pending key presses over to current state object.

        Arrays.fill(pressedFrame, -1);
        // The tracker-wide frame advance mirrors DeviceState.advance, with releasedFrame in the
        // role of pendingReleases. The device loop above touches none of these arrays, so the
        // order between the two does not matter.
        mergeKeys(pressedFrame, pendingPresses);
        Arrays.fill(pendingPresses, -1);

        // Transfer current pressed keys to held.

        mergeKeys(heldKeys, pressedFrame);

        // Move released keys into pending release, and delete current state's release.

        Arrays.fill(releasedFrame, -1);
        mergeKeys(releasedFrame, pendingReleases);
        Arrays.fill(pendingReleases, -1);

        // Remove released keys from held next-state.

        removeKeys(heldKeys, releasedFrame);

        // Done synchronizing. Output format:
        //
        // [pressed keys this frame]:[held keys]:[released this frame]:
        // then, for each device, a newline and
        // [active]:[id]:[pressed]:[held]:[released]:[name]

        final StringBuilder sb = new StringBuilder();

        // Tracker-wide lists skip empty slots and are comma-separated. Example: 29 pressed and
        // held with nothing released gives "29:29::".
        boolean first = true;
        for (int v: pressedFrame) {
            if (v == -1) continue;
            if (!first) sb.append(',');
            sb.append(v);
            first = false;
        }

        sb.append(':');
        first = true;
        for (int v: heldKeys) {
            if (v == -1) continue;
            if (!first) sb.append(',');
            sb.append(v);
            first = false;
        }

        sb.append(':');
        first = true;
        for (int v: releasedFrame) {
            if (v == -1) continue;
            if (!first) sb.append(',');
            sb.append(v);
            first = false;
        }

        sb.append(':');

        // Device state objects.

        for (DeviceState state: devices) {

	            // Each device line starts with a newline, so the tracker-wide part is always the
	            // first line, followed by zero or more device lines.
	            sb.append('\n').
		        append(state.active).append(':').
		        append(state.deviceId).append(':');

	            first = true;
	            // Unlike the tracker-wide lists, device lists print every slot including -1, so
	            // each has exactly ten comma-separated values.
	            for (int v: state.pressedKeys) {
	            	if (!first) sb.append(',');
	            	sb.append(v);
	            	first = false;
	    	    }
            sb.append(':');
	            first = true;
	            for (int v: state.heldKeys) {
	            	if (!first) sb.append(',');
	            	sb.append(v);
	            	first = false;
	    	    }
            sb.append(':');
	            first = true;
	            for (int v: state.pendingReleases) {
	            	if (!first) sb.append(',');
	            	sb.append(v);
	            	first = false;
	    	    }
            // Newlines in the name become spaces so each device stays on one line. The name comes
            // last, so any colons inside it fall after the fixed fields.
            sb.append(':').
		        append(state.deviceName.replace('\n', ' '));
	    }

        return sb.toString();
    }
}
