/*
 * Boots a Host under Robolectric, checks that the Adhan, Player and Compass plugins are registered
 * on its bridge, and checks that a page call to Player.getState succeeds and returns data with an
 * "active" field.
 */
package com.sylalor.cairo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginsAndAnswersThePage() throws Exception {
        Host host = new Host();
        for (String id : new String[] {"Adhan", "Player", "Compass"}) assertNotNull(id, host.bridge.getPlugin(id));
        JSONObject reply = host.call("Player", "getState", "{}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").has("active"));
    }
}
