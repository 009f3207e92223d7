/*
 * Tests rules that need no screen. DateConverter's conversion of backend UTC to device time,
 * TimeUtils.getProgress in minutes, ContentDecoder on zipped, plain and bad bodies, and the
 * Parcelable round trip of ProgrammaTV on its own and inside ListaProgrammiTV. The stub backend
 * serves only as a source of real encoded bodies, and the decoded results are compared as JSON
 * trees against the channels in the stub's data file.
 */
package com.dalleren.guidatv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.date.DateConverter;
import app.util.ContentDecoder;
import app.util.TimeUtils;
import config.AppConfig;
import model.ProgressInfo;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.TimeZone;

/** The core rules: date conversion, progress, decoding, parcels. */
public class CoreRulesTest extends BackendTest {

    private static String get(String url) throws Exception {
        // try-with-resources closes the stream. readAllBytes reads the whole body before it is
        // decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The decoded z=no answer. */
    private static JsonElement json(String url) throws Exception {
        return JsonParser.parseString(ContentDecoder.decryptAes(get(url)));
    }

    @Test
    public void convertsBackendUtcToDeviceTimeAndMeasuresProgress() {
        // The default time zone is global to the JVM, so it is saved here and restored in finally
        // to keep other tests unaffected.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            DateConverter c = new DateConverter("2024-03-10", "23:30:00"); // UTC+1: the next day
            assertEquals("2024-03-11 00:30", c.getDate() + " " + c.getTime());
            c.setDateTime("2024-07-01", "12:05"); // UTC+2, HH:mm reads too
            assertEquals("2024-07-01 14:05", c.getDate() + " " + c.getTime());
            // A time that does not parse leaves both date and time null rather than keeping the
            // previous values.
            c.setDateTime("2024-07-01", "noon");
            assertNull(c.getDate());
            assertNull(c.getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
        // The programme runs from the epoch to 90 minutes after it.
        Date start = new Date(0), end = new Date(90 * 60000L);
        // At 30 minutes in, max is 90 and progress is 30, both counted in minutes.
        ProgressInfo p = TimeUtils.getProgress(start, end, new Date(30 * 60000L));
        assertEquals(90, p.getMax());
        assertEquals(30, p.getProgress());
        // One millisecond before the start returns null, and so does a time equal to the end, so
        // the end is exclusive.
        assertNull(TimeUtils.getProgress(start, end, new Date(-1)));
        assertNull(TimeUtils.getProgress(start, end, end));
    }

    @Test
    public void decodesBothEncodingsOfTheBackendAndNullOnBadInput() throws Exception {
        JsonElement channels = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), UTF_8))
                .getAsJsonObject().get("channels");
        // The same URL gives two encodings of the channels, selected by the z query parameter.
        String zipped = get(AppConfig.getChannelsUrl() + "?z=si"), plain = get(AppConfig.getChannelsUrl() + "?z=no");
        assertEquals(channels, JsonParser.parseString(ContentDecoder.decryptAndUnzip(zipped)));
        assertEquals(channels, JsonParser.parseString(ContentDecoder.decryptAes(plain)));
        // A body that was not gzipped returns null rather than throwing.
        assertNull(ContentDecoder.decryptAndUnzip(plain)); // not gzipped
        // A body cut to its first 20 characters also returns null.
        assertNull(ContentDecoder.decryptAes(zipped.substring(0, 20)));
        assertNull(ContentDecoder.decryptAes("not an encoded body"));
    }

    @Test
    public void parcelsRoundTripEveryField() throws Exception {
        // Every argument is distinct and non-default, so a field that is dropped or swapped in the
        // parcel would not compare equal.
        ProgrammaTV p = new ProgrammaTV(7, "Titel", "2024-05-06", "20:30", "2024-05-06", "22:00", "Om", "Film",
                "Drama", "http://w", "http://i", 'v', 12, 8, "http://m", 345, 6.5f, "2", "3", 1999, "SE", "Regi",
                "Roller", "http://t", "http://l", 7.8f, "tt1", "00003", 99);
        ListaProgrammiTV list = new ListaProgrammiTV();
        list.add(p);
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        // The list and the single item are written into one parcel. Reading them back in the same
        // order checks that each CREATOR consumes exactly what was written; otherwise the second
        // read would start at the wrong place.
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ProgrammaTV fromList = ListaProgrammiTV.CREATOR.createFromParcel(parcel).get(0);
        ProgrammaTV single = ProgrammaTV.CREATOR.createFromParcel(parcel);
        // Compares every instance field by reflection. Static fields such as CREATOR are skipped,
        // and the field name is the failure message.
        for (Field f : ProgrammaTV.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            assertEquals(f.getName(), f.get(p), f.get(fromList));
            assertEquals(f.getName(), f.get(p), f.get(single));
        }
    }
}
