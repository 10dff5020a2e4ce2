/*
 * Launches the app through AppRun and checks that the LocationBeacon plugin loads and that
 * UUIDGenerator answers generate with fresh version 4 UUID strings and rejects an unknown action.
 */
package com.evmetec.livetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class StartTest {

    @Test
    public void appStartsWithBothPluginsAndGeneratesUuids() {
        AppRun app = AppRun.launch().get();
        assertNotNull(app.plugin("LocationBeacon"));

        String first = app.last(app.exec("UUIDGenerator", "generate", "[]")).getStrMessage();
        String second = app.last(app.exec("UUIDGenerator", "generate", "[]")).getStrMessage();
        // 36 characters is the dashed UUID form, and index 14 holds its version digit.
        assertEquals(36, first.length());
        assertEquals('4', first.charAt(14));
        // Two calls give different values.
        assertNotEquals(first, second);

        PluginResult invalid = app.last(app.exec("UUIDGenerator", "nope", "[]"));
        // An unknown action is answered with INVALID_ACTION and this message.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), invalid.getStatus());
        assertEquals("Invalid action", invalid.getStrMessage());
    }
}
