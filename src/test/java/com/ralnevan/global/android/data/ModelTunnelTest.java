/*
 * Checks how data models write themselves out. The first test builds one instance of each of six
 * tunnel-transmittable types and requires each tunnel string to begin with its simple class name
 * plus "Factory_delayed(". The second covers models whose JSON lacks fields or who were built in
 * code.
 */
package com.ralnevan.global.android.data;

import static org.junit.Assert.*;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTunnelTest {
    @Test
    public void eachModelsTunnelFormCallsItsOwnFactory() throws Exception {
        RemoteNotificationPayload payload = RemoteNotificationPayload.fromJSON(new JSONObject().put("message", "hi"));
        TunnelTransmittable[] models = {
            User.createFromJson(new JSONObject().put("id", "1001").put("nickname", "ann")),
            new Score(new JSONObject().put("value", 3)),
            new GameLeaderboard(new JSONObject().put("id", "lb")),
            payload,
            new RemoteNotificationResponse("r1", payload, "2026-01-01T00:00:00Z"),
            new Error(ErrorMap.BAD_REQUEST),
        };
        // The assertion message is the class name, so a failure names the model whose factory call
        // is wrong.
        for (TunnelTransmittable model : models) {
            String name = model.getClass().getSimpleName();
            assertTrue(name, model.toJsonStringForTunnel().startsWith(name + "Factory_delayed("));
        }
    }

    @Test
    public void modelsWithoutTheirJsonStillWriteOut() throws Exception {
        // a leaderboard update without a default score keeps every field
        JSONObject lb = new GameLeaderboard(new JSONObject().put("id", "lb").put("updated", "2026-01-01")).toJson();
        // With no defaultScore in the input, the output still writes one, as 0, and keeps the
        // other fields.
        assertEquals(0, lb.getDouble("defaultScore"), 0);
        assertEquals("2026-01-01", lb.getString("updated"));
        // a user made in code prints its fields, as when it is logged
        User user = new User();
        user.setNickname("ann");
        // toString output must parse as JSON holding the nickname set in code.
        assertEquals("ann", new JSONObject(user.toString()).getString("nickname"));
    }
}
