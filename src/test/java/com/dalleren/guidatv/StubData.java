/*
 * Reads the stub backend's data.json once, when the class loads, and computes from it what a
 * screen should show. channels filters by "gruppoTab", programmes by "idCanale", and airing and
 * ofType compare each programme's daily "inizio" time with a LocalTime. A test cannot know exactly
 * when the app loaded its data, so assertShown accepts the expected list at either the recorded
 * start time or now.
 */
package com.dalleren.guidatv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertTrue;

/** What the stub backend's data airs: each programme daily from its "inizio" until its channel's next one. */
public final class StubData {

    private static final JsonObject ROOT;

    static {
        try {
            // The path is relative to the working directory; a read failure becomes an
            // IllegalStateException that makes class initialisation fail.
            ROOT = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), "UTF-8")).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of a group's channels, in data order. */
    public static List<Integer> channels(String group) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement c : ROOT.getAsJsonArray("channels"))
            if (c.getAsJsonObject().get("gruppoTab").getAsString().equals(group))
                out.add(c.getAsJsonObject().get("id_canale").getAsInt());
        return out;
    }

    private static List<JsonObject> programmes(int channel) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement p : ROOT.getAsJsonArray("programmes"))
            if (p.getAsJsonObject().get("idCanale").getAsInt() == channel)
                out.add(p.getAsJsonObject());
        return out;
    }

    private static LocalTime start(JsonObject p) {
        return LocalTime.parse(p.get("inizio").getAsString());
    }

    /** Per channel, the title on air at t, or (next) the one after it. */
    public static List<String> airing(List<Integer> channels, LocalTime t, boolean next) {
        List<String> out = new ArrayList<>();
        for (int c : channels) {
            List<JsonObject> p = programmes(c);
            // Before the day's first start, i keeps the last programme, which is still airing from
            // the previous evening; the loop keeps the last start not after t, so starts must be
            // in ascending order.
            int i = p.size() - 1;
            for (int k = 0; k < p.size(); k++)
                if (!start(p.get(k)).isAfter(t))
                    i = k;
            // With starts at 06:00, 12:00 and 20:00: at 13:00 the 12:00 one airs and next gives
            // 20:00; at 21:00 next wraps through (i + 1) % size to 06:00.
            out.add(p.get(next ? (i + 1) % p.size() : i).get("nome").getAsString());
        }
        return out;
    }

    /** The titles of today's programmes of a type on these channels that end after t, in data order. */
    public static List<String> ofType(List<Integer> channels, String type, LocalTime t) {
        List<String> out = new ArrayList<>();
        for (int c : channels) {
            List<JsonObject> p = programmes(c);
            for (int k = 0; k < p.size(); k++)
                if (p.get(k).get("macroGenere").getAsString().equalsIgnoreCase(type)
                        && (k == p.size() - 1 || start(p.get(k + 1)).isAfter(t)))
                    out.add(p.get(k).get("nome").getAsString());
        }
        return out;
    }

    /** Asserts that shown is what the data gives at t0 or now: the load ran between them. */
    public static void assertShown(List<String> shown, LocalTime t0, Function<LocalTime, List<String>> expected) {
        // The failure message shows the shown list next to what the data gives at t0.
        assertTrue(shown + " vs " + expected.apply(t0), shown.equals(expected.apply(t0)) || shown.equals(expected.apply(LocalTime.now())));
    }
}
