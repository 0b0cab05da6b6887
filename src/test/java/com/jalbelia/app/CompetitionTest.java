package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {
    private MainActivity activity;
    private int port;

    @Before
    public void startHost() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host's state comes back as a JSON string; the port it reports is the only way the
        // requests below find the server.
        JSONObject state = competition("startHost", "Hall");
        assertTrue(state.getBoolean("running"));
        assertEquals("Hall", state.getString("hostName"));
        port = state.getInt("port");
    }

    @After
    public void stopHost() throws Exception {
        // Runs even when a test fails, so a failed test does not leave its host running into the
        // next.
        competition("stopHost");
    }

    private JSONObject competition(String method, String... args) throws Exception {
        return new JSONObject((String) Console.call(activity, "JalbeLiaCompetition", method, args));
    }

    /** An HTTP request to the host on this machine only; gives the status code, then the body. */
    private String[] request(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // The timeouts make a host that hangs fail the test within seconds instead of blocking it.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            // The body is sent as UTF-8 bytes, which the join with a non-ASCII name relies on.
            try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = conn.getResponseCode();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // getInputStream throws for status codes of 400 and above, so those responses are read
        // from the error stream instead.
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) { in.transferTo(received); }
        return new String[] {String.valueOf(code), received.toString(StandardCharsets.UTF_8)};
    }

    private JSONObject post(String path, String body) throws Exception {
        return new JSONObject(request("POST", path, body)[1]);
    }

    private String join(String name) throws Exception {
        // Every join made here gives the password 1234; the over-capacity join in the refusal test
        // is posted by hand without one.
        JSONObject joined = post("/join", new JSONObject().put("name", name).put("password", "1234").toString());
        // The whole reply is the assertion message, so a refused join shows why it was refused.
        assertTrue(joined.toString(), joined.getBoolean("ok"));
        return joined.getString("playerId");
    }

    private JSONObject answer(String playerId, String questionId, String choice) throws Exception {
        return post("/answer", new JSONObject().put("playerId", playerId).put("questionId", questionId).put("choice", choice).toString());
    }

    private void ask(String questionId, long deadlineAt) throws Exception {
        // The tests pass 0 as deadlineAt where answers must be accepted, and a time in the past
        // where they must be refused.
        competition("setQuestion", "{\"questionId\":\"" + questionId + "\",\"phase\":\"quiz\",\"reference\":\"John 3:16\",\"question\":\"Who?\","
                + "\"options\":[{\"letter\":\"A\",\"text\":\"One\",\"correct\":false},{\"letter\":\"B\",\"text\":\"Two\",\"correct\":true},"
                + "{\"letter\":\"C\",\"text\":\"Three\",\"correct\":false}],\"correctLetter\":\"B\",\"durationSeconds\":30,\"deadlineAt\":" + deadlineAt + "}");
    }

    @Test
    public void playersJoinAnswerAndAreScored() throws Exception {
        assertTrue(request("GET", "/", null)[1].contains("Join Competition"));
        // An empty name joins as Guest, which the player's state below confirms.
        String guest = join("");
        long started = System.currentTimeMillis();
        String jose = join("José Ñúñez");
        // Timed so that a slow join with a non-ASCII name fails here rather than as a timeout
        // further on.
        assertTrue("a non-ASCII name joins at once", System.currentTimeMillis() - started < 2000);
        ask("Q1", 0);

        JSONObject before = new JSONObject(request("GET", "/state?playerId=" + guest, null)[1]);
        assertEquals("Guest", before.getString("playerName"));
        assertEquals("Who?", before.getJSONObject("question").getString("question"));
        // Before the player answers, the question is shown without its correct letter.
        assertFalse(before.getJSONObject("question").has("correctLetter"));

        assertTrue(answer(guest, "Q1", "B").getBoolean("correct"));
        // Lower-case a is taken as A, which the host state below reports, and counts as wrong
        // because the correct letter is B.
        assertFalse(answer(jose, "Q1", "a").getBoolean("correct"));
        JSONObject after = new JSONObject(request("GET", "/state?playerId=" + guest, null)[1]);
        assertEquals("B", after.getJSONObject("question").getString("correctLetter"));
        assertEquals("B", after.getString("answeredChoice"));

        JSONObject host = competition("getState");
        assertEquals(2, host.getInt("playerCount"));
        // Players are listed in join order: Guest first, José second.
        JSONObject second = host.getJSONArray("players").getJSONObject(1);
        assertEquals("José Ñúñez", second.getString("name"));
        assertEquals("A", second.getString("currentChoice"));
        assertFalse(second.getBoolean("currentCorrect"));
        assertEquals(1, second.getInt("totalAnswered"));
        assertEquals(0, second.getInt("totalCorrect"));
        assertEquals(1, host.getJSONArray("players").getJSONObject(0).getInt("totalCorrect"));

        // stopHost returns the emptied state: not running, no players and no question.
        JSONObject stopped = competition("stopHost");
        assertFalse(stopped.getBoolean("running"));
        assertEquals(0, stopped.getInt("playerCount"));
        assertTrue(stopped.isNull("question"));
    }

    @Test
    public void refusesWhatTheRulesDoNotAllow() throws Exception {
        String player = join("Ann");
        ask("Q1", 0);
        // The refusals are checked in turn: an unknown player, a stale question id, a letter
        // outside A to C, a second answer, and a deadline one second past.
        assertEquals("Player not joined", answer("P-NOBODY", "Q1", "A").getString("error"));
        assertEquals("Question changed", answer(player, "Q0", "A").getString("error"));
        assertEquals("Choose A, B, or C", answer(player, "Q1", "D").getString("error"));
        answer(player, "Q1", "A");
        assertEquals("Answer already sent for this question", answer(player, "Q1", "B").getString("error"));
        ask("Q2", System.currentTimeMillis() - 1000);
        assertEquals("Time finished for this question", answer(player, "Q2", "A").getString("error"));
        assertEquals("404", request("GET", "/missing", null)[0]);

        // Ann plus these 199 joins make 200 players, so the next join is refused as full.
        for (int i = 1; i < 200; i++) join("P" + i);
        JSONObject full = post("/join", "{\"name\":\"Late\"}");
        assertFalse(full.getBoolean("ok"));
        assertEquals("Competition full. Maximum 200 users can join.", full.getString("error"));
    }

    @Test
    public void opensWifiSettings() throws Exception {
        Console.call(activity, "JalbeLiaCompetition", "openWifiSettings");
        // The bridge call only starts an activity, which the shadow application records.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
