/*
 * Robolectric tests of the two providers App builds from its config, expecting Mixpanel at index 0
 * and Tag Manager at 1. Mixpanel results are read from the SDK's SQLite event store, and its flush
 * is captured by a local socket server that answers its posts. Tag Manager results are read from
 * its data layer.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsMixPanel;
import com.altero.pugpigbolt.net.analytics.AnalyticsParam;
import com.altero.pugpigbolt.net.analytics.AnalyticsUserInfo;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Analytics mixpanel = App.getAnalytics().get(0);
    private final Analytics tagManager = App.getAnalytics().get(1);
    /**
     * The tests expect this to be the same instance the provider uses, found by token, so they can
     * compare distinct ids and opt-out state.
     */
    private final MixpanelAPI sdk = MixpanelAPI.getInstance(App.getContext(), "pugpigbolt-local");
    private final Map<String, String> dimensions = new HashMap<>();

    /**
     * The properties of the newest event of that name in Mixpanel's store, which its worker thread writes.
     */
    private JSONObject stored(String event) throws Exception {
        // Polls up to 200 times, 25 ms apart, about five seconds in all, because the SDK writes
        // events on its own thread.
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            // Each pass opens a new read-only connection. Opening fails until the database exists;
            // the loop catches that and tries again.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getContext().getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT data FROM events ORDER BY _id DESC", null)) {
                while (cursor.moveToNext()) {
                    JSONObject data = new JSONObject(cursor.getString(0));
                    if (event.equals(data.getString("event"))) {
                        return data.getJSONObject("properties");
                    }
                }
            } catch (RuntimeException notYetCreated) {
            }
        }
        throw new AssertionError("Mixpanel never stored " + event);
    }

    @Test
    public void mixpanelTracksEventsScreensAndLogoutWithShortDimensionKeys() throws Exception {
        // StoryID should arrive under its short key sid, and Custom, which is not in Dimension's
        // table, under its own name.
        dimensions.put("StoryID", "42");
        dimensions.put("Custom", "kept");
        mixpanel.sendEvent("Read", "Stories", new AnalyticsParam("first"), dimensions);
        JSONObject read = stored("Read");
        assertEquals("first", read.getString("param"));
        assertEquals("Stories", read.getString("category"));
        assertEquals("42", read.getString("sid"));
        assertEquals("kept", read.getString("Custom"));

        mixpanel.setScreen(null, "Home", dimensions);
        JSONObject screen = stored("setScreen");
        assertEquals("Home", screen.getString("param"));
        // setScreen events carry the screen name as param and no category.
        assertFalse(screen.has("category"));

        // The BoltLogout event must still be stored under the old distinct id, and the SDK's id
        // must change afterwards.
        String user = sdk.getDistinctId();
        mixpanel.sendEvent("BoltLogout", "", new AnalyticsParam(""), Collections.emptyMap());
        assertEquals(user, stored("BoltLogout").getString("distinct_id"));
        assertNotEquals(user, sdk.getDistinctId());
    }

    @Test
    public void mixpanelOptsOutAndBackIn() {
        mixpanel.setEnabled(false);
        // Disabling maps to the SDK's opt-out, and enabling maps back to opting in.
        assertTrue(sdk.hasOptedOutTracking());
        mixpanel.setEnabled(true);
        assertFalse(sdk.hasOptedOutTracking());
    }

    @Test
    public void mixpanelIdentifiesTheUser() {
        ((AnalyticsUserInfo) mixpanel).setUserInfo(Collections.singletonMap("UserID", "reader-7"), null);
        // The UserID dimension becomes Mixpanel's distinct id, and null user lists are accepted.
        assertEquals("reader-7", sdk.getDistinctId());
    }

    /**
     * Answers the SDK's requests at its endpoint on this machine, handing on each one's request line and the events it posts.
     */
    private static BlockingQueue<String> answer(ServerSocket endpoint) {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        new Thread(() -> {
            // Serves one connection at a time until the test's try closes the socket, which makes
            // accept throw and ends the loop.
            while (!endpoint.isClosed()) {
                try (Socket client = endpoint.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    String request = in.readLine();
                    int length = 0;
                    // Reads header lines up to the blank line and keeps Content-Length; 15 is the
                    // length of "content-length:".
                    for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(header.substring(15).trim());
                        }
                    }
                    char[] body = new char[length];
                    // read may return fewer chars than asked, so the loop continues until the
                    // whole body is in.
                    for (int read = 0; read < length; read += in.read(body, read, length - read)) {
                    }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n1".getBytes());
                    // Keeps only the data field's value, URL-decodes and then Base64-decodes it,
                    // and queues it after the request line.
                    String data = new String(body).replaceFirst("^data=([^&]*).*", "$1"); // Base64 JSON
                    requests.add(request + new String(Base64.getDecoder().decode(URLDecoder.decode(data, "UTF-8")), "UTF-8"));
                } catch (Exception closed) {
                }
            }
        }).start();
        return requests;
    }

    @Test
    public void mixpanelFlushesToItsEndpointWhenAnActivityIsDestroyed() throws Exception {
        // Binds loopback port 18080 with a backlog of 5; the try closes it at the end, which stops
        // the answering thread.
        try (ServerSocket endpoint = new ServerSocket(18080, 5, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> requests = answer(endpoint);
            mixpanel.sendEvent("Read", "Stories", new AnalyticsParam("destroyed"), dimensions);
            // Waiting for the stored event means it is queued before the activity is destroyed.
            assertEquals("destroyed", stored("Read").getString("param"));
            Robolectric.buildActivity(MainActivity.class).create().destroy();
            String request = "";
            // Skips requests that are not track posts carrying this event; each poll fails the
            // test after 10 s without one.
            while (!request.startsWith("POST /track/") || !request.contains("destroyed")) {
                // The SDK's own flush of this event is a minute away.
                request = requests.poll(10, TimeUnit.SECONDS);
                assertNotNull("Mixpanel posted no events", request);
            }
        }
    }

    @Test
    public void withoutItsConfigMixpanelDropsEventsWithoutCrashing() {
        // With a null config every call must do nothing, and the test passes as long as nothing
        // throws.
        AnalyticsMixPanel unconfigured = new AnalyticsMixPanel(null);
        unconfigured.sendEvent("Read", "Stories", new AnalyticsParam("dropped"), dimensions);
        unconfigured.setScreen(null, "Home", dimensions);
        unconfigured.setUserInfo(Collections.singletonMap("UserID", "reader-7"), null);
        unconfigured.setEnabled(false);
    }

    @Test
    public void tagManagerReceivesScreensAndEventsOnlyWhileEnabled() {
        DataLayer dataLayer = TagManager.getInstance(App.getContext()).getDataLayer();
        dimensions.put("StoryID", "42");
        tagManager.setScreen(null, "Home", dimensions);
        assertEquals("Home", dataLayer.get("screenName"));
        tagManager.sendEvent("Read", "Stories", new AnalyticsParam("first"), dimensions);
        assertEquals("Read", dataLayer.get("event"));
        assertEquals("Stories", dataLayer.get("category"));
        assertEquals("first", dataLayer.get("param"));
        // Tag Manager receives dimensions under their full names, StoryID rather than sid.
        assertEquals("42", dataLayer.get("StoryID"));

        tagManager.setEnabled(false);
        tagManager.sendEvent("Hidden", "Stories", new AnalyticsParam("none"), dimensions);
        // The event key still holds Read after disabling, which shows Hidden was never pushed.
        assertEquals("Read", dataLayer.get("event"));
    }
}
