package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static View root(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    private static void type(String tag, String value) {
        ((EditText) root(HouseTestApp.dialog()).findViewWithTag(tag)).setText(value);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }

    /** The stored document as a new start of the store reads it from disk. */
    private static JSONObject stored(MainActivity main) throws Exception { return new HouseStore(main).data(); }

    private static JSONObject reading(JSONObject data, String meter, String date) {
        JSONArray readings = data.optJSONArray("readings");
        for (int i = 0; i < readings.length(); i++)
            if (meter.equals(readings.optJSONObject(i).optString("meterId"))
                    && date.equals(readings.optJSONObject(i).optString("date"))) return readings.optJSONObject(i);
        return null;
    }

    /** The device's speech engines: microphone granted, German voice present, on-device recogniser. */
    private static void speechDevice(MainActivity main) {
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    }

    /** The engine reports itself ready; the prompt is spoken and the microphone opens. */
    private static void engineReady() {
        Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The recogniser hears text; then the echo and the next prompt are spoken. */
    private static void hear(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test public void electricReadingsSavedAndALowerOneRefusedWithTheStoresMessage() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "electric");
        type("date", "2025-01-01");
        type("grid_181", "1000,5");
        type("pv_total", "500");
        click(HouseTestApp.dialog(), AlertDialog.BUTTON_POSITIVE);
        JSONObject data = stored(main);
        assertEquals(2, data.getJSONArray("readings").length());
        assertEquals(1000.5, reading(data, "grid_181", "2025-01-01").getDouble("value"), 0);
        assertEquals(500, reading(data, "pv_total", "2025-01-01").getDouble("value"), 0);

        HouseTestApp.action(main, "electric");
        AlertDialog form = HouseTestApp.dialog();
        type("date", "2025-02-01");
        assertTrue(HouseTestApp.texts(root(form)).contains("zuletzt 1000,5 kWh am 2025-01-01"));
        type("grid_181", "900");
        String beside = ((TextView) root(form).findViewWithTag("message:grid_181")).getText().toString();
        assertTrue(beside, beside.startsWith("Der Stand liegt unter dem vorherigen Stand vom 2025-01-01."));
        click(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals(beside, String.valueOf(Shadows.shadowOf(HouseTestApp.dialog()).getMessage()));
        assertEquals(2, stored(main).getJSONArray("readings").length());

        // Leaving the form with unsaved input asks first.
        click(HouseTestApp.dialog(), AlertDialog.BUTTON_POSITIVE);
        click(form, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog ask = HouseTestApp.dialog();
        assertEquals("Ungespeicherte Eingaben", title(ask));
        assertTrue(form.isShowing());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(form.isShowing());

        HouseTestApp.action(main, "optional");
        assertTrue(String.join(" ", HouseTestApp.texts(root(HouseTestApp.dialog()))).contains("„Anlagen & Speicher einrichten“"));
    }

    @Test public void roundFollowsThePresentationOrderAndSkipsHiddenSpartes() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HousePresentation presentation = new HousePresentation(main);
        presentation.order(Arrays.asList(8, 3, 2, 1, 0, 4, 5, 6, 7));
        presentation.visible(2, false);
        HouseTestApp.action(main, "round");
        List<String> titles = new ArrayList<>();
        for (AlertDialog step = HouseTestApp.dialog(); step.isShowing(); step = HouseTestApp.dialog()) {
            titles.add(title(step));
            if (titles.size() == 1) type("height", "60");
            if (titles.size() == 2) type("workshop", "42");
            click(step, AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(Arrays.asList("Ableserundgang 1/4 · Heizöl", "Ableserundgang 2/4 · Werkstatt",
                "Ableserundgang 3/4 · Strom", "Ableserundgang 4/4 · PV-Anlage"), titles);
        JSONObject data = stored(main);
        assertEquals(42, reading(data, "workshop", LocalDate.now().toString()).getDouble("value"), 0);
        assertEquals(1200, data.getJSONArray("tankReadings").getJSONObject(0).getDouble("liters"), 1e-9);
    }

    @Test public void spokenRoundFillsAndSavesTheValueAndAbbruchEndsIt() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        speechDevice(main);
        HouseTestApp.action(main, "speech");
        AlertDialog pv = HouseTestApp.dialog();
        assertTrue(title(pv).endsWith("PV-Anlage"));
        engineReady();
        hear("zwölftausenddreihundert Komma fünf");
        assertEquals("12300,5", ((EditText) root(pv).findViewWithTag("pv_total")).getText().toString());
        assertFalse(pv.isShowing());
        AlertDialog electricity = HouseTestApp.dialog();
        assertTrue(title(electricity).endsWith("Strom"));
        List<String> spoken = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals(Arrays.asList("PV-Erzeugung gesamt", "zwölftausenddreihundert Komma fünf", "Netzbezug 1.8.1"), spoken);
        assertEquals(12300.5, reading(stored(main), "pv_total", LocalDate.now().toString()).getDouble("value"), 0);

        hear("Abbruch");
        assertFalse(electricity.isShowing());
        assertEquals(1, stored(main).getJSONArray("readings").length());
    }

    @Test public void oilDeliveryWithTankLevelSavedThenCorrected() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "oil");
        AlertDialog oil = HouseTestApp.dialog();
        type("date", "2025-03-01");
        type("liters", "1000");
        type("gross", "1050,50");
        type("supplier", "Muster");
        type("height", "60");
        click(oil, AlertDialog.BUTTON_POSITIVE);
        JSONObject data = stored(main);
        JSONObject delivery = data.getJSONArray("oilDeliveries").getJSONObject(0);
        assertEquals(1000, delivery.getDouble("liters"), 0);
        assertEquals(1050.5, delivery.getDouble("gross"), 0);
        assertEquals("Muster", delivery.getString("supplier"));
        JSONObject tank = data.getJSONArray("tankReadings").getJSONObject(0);
        assertEquals(60, tank.getDouble("heightCm"), 0);
        assertEquals("2025-03-01", tank.getString("date"));

        root(oil).findViewWithTag("delivery:" + delivery.getString("id")).performClick();
        AlertDialog correction = HouseTestApp.dialog();
        type("liters", "1100");
        click(correction, AlertDialog.BUTTON_POSITIVE);
        JSONArray deliveries = stored(main).getJSONArray("oilDeliveries");
        assertEquals(1, deliveries.length());
        assertEquals(delivery.getString("id"), deliveries.getJSONObject(0).getString("id"));
        assertEquals(1100, deliveries.getJSONObject(0).getDouble("liters"), 0);
        assertEquals(1050.5, deliveries.getJSONObject(0).getDouble("gross"), 0);
        assertTrue(HouseTestApp.texts(root(oil)).contains("2025-03-01 · 1100 L · 1050,50 € · Muster"));
    }

    @Test public void voiceTestFieldShowsTheRecognisedNumberAndOpensSpeechSettings() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "voice");
        AlertDialog voice = HouseTestApp.dialog();
        View root = root(voice);
        // Without the microphone the request goes out; a denial is reported and typing stays possible.
        StartTest.button(root, "Testfeld sprechen").performClick();
        assertEquals(SpeechGuide.MICROPHONE_PERMISSION_REQUEST, Shadows.shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(SpeechGuide.MICROPHONE_PERMISSION_REQUEST,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        assertTrue(String.join(" ", HouseTestApp.texts(root)).contains("Ohne Mikrofonfreigabe bleibt die manuelle Eingabe möglich."));

        // Without a German voice the test is refused; once it is installed, the reopened screen finds it.
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        StartTest.button(root, "Testfeld sprechen").performClick();
        engineReady();
        assertTrue(String.join(" ", HouseTestApp.texts(root)).contains("Die deutsche Stimme fehlt."));
        speechDevice(main);
        voice.dismiss();
        HouseTestApp.action(main, "voice");
        root = root(HouseTestApp.dialog());
        StartTest.button(root, "Testfeld sprechen").performClick();
        engineReady();
        hear("dreihundertzwölf Komma sieben");
        assertEquals("312,7", ((EditText) root.findViewWithTag("voiceTest")).getText().toString());
        assertEquals("Erkannt: 312,7 („dreihundertzwölf Komma sieben“)",
                ((TextView) root.findViewWithTag("voiceResult")).getText().toString());

        StartTest.button(root, "Android-Sprachausgabe einstellen").performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", Shadows.shadowOf(main).getNextStartedActivity().getAction());
    }
}
