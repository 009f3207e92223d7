package com.dalleren.guidatv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

/** The core rules (date conversion, progress, decoding, parcels) and the stub backend's answers. */
public class CoreRulesTest extends BackendTest {

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The decoded z=no answer. */
    private static JsonElement json(String url) throws Exception {
        return JsonParser.parseString(ContentDecoder.decryptAes(get(url)));
    }

    /** The device's "yyyy-MM-dd HH:mm" of a record's UTC date and time fields. */
    private static String local(JsonElement e, String date, String time) {
        JsonObject o = e.getAsJsonObject();
        DateConverter c = new DateConverter(o.get(date).getAsString(), o.get(time).getAsString());
        return c.getDate() + " " + c.getTime();
    }

    @Test
    public void convertsBackendUtcToDeviceTimeAndMeasuresProgress() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            DateConverter c = new DateConverter("2024-03-10", "23:30:00"); // UTC+1: the next day
            assertEquals("2024-03-11 00:30", c.getDate() + " " + c.getTime());
            c.setDateTime("2024-07-01", "12:05"); // UTC+2, HH:mm reads too
            assertEquals("2024-07-01 14:05", c.getDate() + " " + c.getTime());
            c.setDateTime("2024-07-01", "noon");
            assertNull(c.getDate());
            assertNull(c.getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
        Date start = new Date(0), end = new Date(90 * 60000L);
        ProgressInfo p = TimeUtils.getProgress(start, end, new Date(30 * 60000L));
        assertEquals(90, p.getMax());
        assertEquals(30, p.getProgress());
        assertNull(TimeUtils.getProgress(start, end, new Date(-1)));
        assertNull(TimeUtils.getProgress(start, end, end));
    }

    @Test
    public void decodesBothEncodingsOfTheBackendAndNullOnBadInput() throws Exception {
        JsonElement channels = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), UTF_8))
                .getAsJsonObject().get("channels");
        String zipped = get(AppConfig.getChannelsUrl() + "?z=si"), plain = get(AppConfig.getChannelsUrl() + "?z=no");
        assertEquals(channels, JsonParser.parseString(ContentDecoder.decryptAndUnzip(zipped)));
        assertEquals(channels, JsonParser.parseString(ContentDecoder.decryptAes(plain)));
        assertNull(ContentDecoder.decryptAndUnzip(plain)); // not gzipped
        assertNull(ContentDecoder.decryptAes(zipped.substring(0, 20)));
        assertNull(ContentDecoder.decryptAes("not an encoded body"));
    }

    @Test
    public void parcelsRoundTripEveryField() throws Exception {
        ProgrammaTV p = new ProgrammaTV(7, "Titel", "2024-05-06", "20:30", "2024-05-06", "22:00", "Om", "Film",
                "Drama", "http://w", "http://i", 'v', 12, 8, "http://m", 345, 6.5f, "2", "3", 1999, "SE", "Regi",
                "Roller", "http://t", "http://l", 7.8f, "tt1", "00003", 99);
        ListaProgrammiTV list = new ListaProgrammiTV();
        list.add(p);
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ProgrammaTV fromList = ListaProgrammiTV.CREATOR.createFromParcel(parcel).get(0);
        ProgrammaTV single = ProgrammaTV.CREATOR.createFromParcel(parcel);
        for (Field f : ProgrammaTV.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            assertEquals(f.getName(), f.get(p), f.get(fromList));
            assertEquals(f.getName(), f.get(p), f.get(single));
        }
    }

    @Test
    public void backendAnswersEachEndpointForAnyDate() throws Exception {
        int all = 0, nationella = 0;
        for (JsonElement c : json(AppConfig.getChannelsUrl() + "?z=no").getAsJsonArray()) {
            all++;
            if (c.getAsJsonObject().get("gruppoTab").getAsString().equals("Nationella"))
                nationella++;
        }
        for (LocalDate d : new LocalDate[]{LocalDate.now().minusDays(400), LocalDate.now().plusDays(400)}) {
            String q = "?z=no&data=" + d, noon = d + " 12:00";
            JsonArray day = json(AppConfig.getScheduleUrl() + q + "&canale=1").getAsJsonArray();
            assertFalse(day.isEmpty());
            for (JsonElement e : day)
                assertTrue(local(e, "data", "ora").startsWith(d.toString()));
            JsonObject first = day.get(0).getAsJsonObject();
            assertEquals(first, json(AppConfig.getServerUrl() + "?z=no&k=" + first.get("id_programmi")));

            JsonArray onAir = json(AppConfig.getInondaUrl() + q + "&ora=12:00:00&tab=Nationella").getAsJsonArray();
            assertEquals(nationella, onAir.size());
            for (JsonElement e : onAir)
                assertTrue(local(e, "data", "ora").compareTo(noon) <= 0 && local(e, "dataFine", "oraFine").compareTo(noon) > 0);
            for (JsonElement e : json(AppConfig.getAseguireUrl() + q + "&ora=12:00:00&tab=Nationella").getAsJsonArray())
                assertTrue(local(e, "data", "ora").compareTo(noon) > 0);

            String[][] evenings = {{AppConfig.getProgrammesUrl(), "&tab=Nationella", "21:00"},
                    {AppConfig.getAllTabsProgrammesUrl(), "", "21:00"}, {AppConfig.getAlternateTabProgrammesUrl(), "&tab=Nationella", "23:00"}};
            for (String[] evening : evenings) {
                JsonArray list = json(evening[0] + q + evening[1]).getAsJsonArray();
                assertEquals(evening[1].isEmpty() ? all : nationella, list.size());
                String at = d + " " + evening[2];
                for (JsonElement e : list)
                    assertTrue(local(e, "data", "ora").compareTo(at) <= 0 && local(e, "dataFine", "oraFine").compareTo(at) > 0);
            }

            JsonArray timeline = json(AppConfig.getTimelineUrl() + q + "&canali=1,2").getAsJsonArray();
            assertFalse(timeline.isEmpty());
            long from = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long to = d.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            for (JsonElement e : timeline) {
                long start = e.getAsJsonObject().get("inizio").getAsLong();
                assertTrue(start >= from && start < to && e.getAsJsonObject().get("idCanale").getAsInt() <= 2);
            }
        }
    }
}
