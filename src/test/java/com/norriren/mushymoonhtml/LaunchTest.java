/*
 * Starts MainActivity and checks that its WebView loaded game.html from the app's assets and
 * registered the four bridge objects under the names the page uses.
 */
package com.norriren.mushymoonhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void mainActivityLoadsTheGameAndHandsItTheFourBridges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);

        assertEquals("file:///android_asset/game.html", web.getLastLoadedUrl());
        // Each name must match the object type the page expects to call.
        assertTrue(web.getJavascriptInterface("JSInterface") instanceof GameInterface);
        assertTrue(web.getJavascriptInterface("JSAudioEngine") instanceof SoundManager);
        assertTrue(web.getJavascriptInterface("JSGamepadEngine") instanceof GamepadEngine);
        assertTrue(web.getJavascriptInterface("JSKeyboardEngine") instanceof InputStateTracker);
    }
}
