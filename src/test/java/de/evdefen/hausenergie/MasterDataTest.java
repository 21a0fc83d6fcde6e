/*
 * Tests meter master data and equipment settings, both through the dialogs and directly against
 * HouseStore. The UI tests open a list dialog, tap rows by tags such as edit:<id> or change:<id>,
 * fill form fields by tag with EvaluationTest.set and press the positive button. A refused save
 * shows an error message while the same form object stays usable, so the test fills it again and
 * saves once more. The store tests call HouseStore directly to check meter-change chains, reading
 * precision and battery-capacity rules, and catch IllegalArgumentException to compare the German
 * messages.
 */
package de.evdefen.hausenergie;

import static de.evdefen.hausenergie.EvaluationTest.set;
import static de.evdefen.hausenergie.EvaluationTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {
    private static View root(AlertDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static void tap(View root, String tag) {
        root.findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when the store accepts the grid_181 reading and the refusal message otherwise,
     * so one assertion covers either outcome.
     */
    private static String refusal(HouseStore store, String date, Object value) throws Exception {
        try {
            store.saveReadings(date, new JSONObject().put("grid_181", value));
            return null;
        } catch (IllegalArgumentException refused) {
            return refused.getMessage();
        }
    }

    @Test public void meterInfoIsKeptAndAMeterChangeStartsTheNewMeter() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseStore store = EvaluationTest.store(main);
        store.saveReadings("2024-01-10", new JSONObject().put("grid_181", 500));
        HouseTestApp.action(main, "meters");
        tap(root(HouseTestApp.dialog()), "edit:grid_181");
        AlertDialog form = HouseTestApp.dialog();
        set(root(form), "label", "   ");
        save(form);
        assertTrue(shown(HouseTestApp.dialog()).contains("Bitte eine Zählerbezeichnung angeben."));
        set(root(form), "label", "Hausstrom HT");
        set(root(form), "number", "A-1");
        save(form);

        HouseTestApp.action(main, "meters");
        String text = shown(HouseTestApp.dialog());
        assertTrue(text, text.contains("Hausstrom HT"));
        // The row joins number, register and unit, followed by the newest reading saved earlier:
        // 500 kWh on 2024-01-10.
        assertTrue(text, text.contains("Nummer: A-1 · Register: 1.8.1 · Einheit: kWh\nLetzte Ablesung: 2024-01-10: 500 kWh"));

        tap(root(HouseTestApp.dialog()), "change:grid_181");
        form = HouseTestApp.dialog();
        set(root(form), "date", "2024-01-05");
        set(root(form), "oldEnd", "600");
        set(root(form), "newStart", "5");
        set(root(form), "newNumber", "B-2");
        save(form);
        assertTrue(shown(HouseTestApp.dialog()).contains("Für diesen Zähler gibt es spätere Ablesungen."));
        set(root(form), "date", "2024-02-01");
        save(form);
        text = shown(HouseTestApp.dialog());
        assertTrue(text, text.contains("Nummer: B-2 · Register: 1.8.1 · Einheit: kWh\nLetzte Ablesung: 2024-02-01: 5 kWh"));

        // Readings after the change compare against the new meter's start: 4 is below 5 and
        // refused, while 40 is accepted.
        assertTrue(refusal(store, "2024-02-15", 4).startsWith("Der Stand liegt unter dem vorherigen Stand vom 2024-02-01."));
        assertNull(refusal(store, "2024-02-15", 40));
        // On a date before the change the old number A-1 is still in force.
        assertEquals("A-1", store.meterNumberAt("grid_181", "2024-01-31"));
    }

    @Test public void equipmentEnablesMetersAndSumsBatteryModules() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseStore store = EvaluationTest.store(main);
        HouseTestApp.action(main, "equipment");
        AlertDialog dialog = HouseTestApp.dialog();
        View root = root(dialog);
        // Before any capacity is entered the stored total is shown as unknown.
        assertTrue(shown(dialog).contains("Gesamtkapazität (gespeichert): unbekannt"));
        ((CheckBox) root.findViewWithTag("heatPump:enabled")).setChecked(true);
        tap(root, "system:0");
        AlertDialog form = HouseTestApp.dialog();
        ((CheckBox) root(form).findViewWithTag("active")).setChecked(false);
        save(form);
        tap(root, "addSystem");
        form = HouseTestApp.dialog();
        set(root(form), "label", "Keller");
        set(root(form), "capacity", "5");
        save(form);
        // Module capacities accept a decimal comma: 5 + 2,5 + 3 gives the 10,5 kWh checked below.
        for (String capacity : new String[] {"2,5", "3"}) addModule(root, capacity);
        // The sub-forms only edit the open equipment dialog; saving that dialog writes the store,
        // which is checked next.
        save(dialog);
        assertTrue(store.meters("heatpump").toString().contains("\"id\":\"hp_electric\""));
        assertTrue(shown(dialog).contains("Gesamtkapazität (gespeichert): 10,5 kWh"));

        // Four more modules make six active modules on system 1, one over the limit of five, so
        // the save is refused and the stored total stays 10,5 kWh.
        for (int i = 0; i < 4; i++) addModule(root, "1");
        save(dialog);
        assertTrue(shown(HouseTestApp.dialog()).contains("Pro Basisgerät sind höchstens fünf aktive Erweiterungsmodule möglich."));
        assertEquals(10.5, store.totalBatteryCapacity(), 1e-9);
        // Deactivating one of the six lets the rest be saved; the inactive module is not counted.
        tap(root, "module:1:5");
        form = HouseTestApp.dialog();
        ((CheckBox) root(form).findViewWithTag("active")).setChecked(false);
        save(form);
        save(dialog);
        // With the sixth module (index 5) inactive, five remain: 5 + 2,5 + 3 + 1 + 1 = 12,5 plus
        // the last 1 gives 13,5 kWh.
        assertTrue(shown(dialog).contains("Gesamtkapazität (gespeichert): 13,5 kWh"));
    }

    /**
     * Fills and saves one module form for system 1, returning to the still-open equipment dialog.
     */
    private static void addModule(View root, String capacity) {
        tap(root, "addModule:1");
        AlertDialog form = HouseTestApp.dialog();
        set(root(form), "capacity", capacity);
        save(form);
    }

    /** A second change must come after the first; numbers follow the segment in force. */
    @Test public void meterChangesFormOneChain() throws Exception {
        HouseStore store = EvaluationTest.store(HouseTestApp.start().get());
        // Gives the water meter its number W-1 before any change exists.
        store.updateMeterInfo("water", null, "W-1", null);
        // The change on 2024-03-01 ends the old meter at 12.5 and starts W-2 at 0.
        store.addMeterChange("water", "2024-03-01", 12.5, 0, "W-2");
        try {
            store.addMeterChange("water", "2024-03-01", 1, 0, "W-3");
            fail("a change on the same day is refused");
        } catch (IllegalArgumentException refused) {
            assertEquals("Der neue Wechsel muss nach den bisherigen Zählerwechseln liegen.", refused.getMessage());
        }
        // The day before the change still belongs to W-1, and the change day itself already
        // belongs to W-2.
        assertEquals("W-1", store.meterNumberAt("water", "2024-02-29"));
        assertEquals("W-2", store.meterNumberAt("water", "2024-03-01"));
        // Water keeps at most three decimals, also for a change.
        try {
            // 1.2345 has four decimals, one more than water readings allow.
            store.addMeterChange("water", "2024-04-01", 1.2345, 0, "W-3");
            fail("four decimals are refused");
        } catch (IllegalArgumentException refused) {
            assertTrue(refused.getMessage().startsWith("Wasserstände bitte mit höchstens drei Nachkommastellen"));
        }
    }

    /** An unknown module capacity makes the total unknown; 0 kWh is allowed for a base, refused for a module. */
    @Test public void batteryCapacityRules() throws Exception {
        HouseStore store = EvaluationTest.store(HouseTestApp.start().get());
        // Takes system 0 from the store's equipment and gives it a base of 0 kWh with two modules,
        // one of 4 kWh and one without any capacity.
        JSONObject system = store.equipment().getJSONObject("battery").getJSONArray("systems").getJSONObject(0)
                .put("baseCapacityKWh", 0).put("modules", new JSONArray()
                        .put(new JSONObject().put("capacityKWh", 4)).put(new JSONObject()));
        JSONObject battery = new JSONObject().put("systems", new JSONArray().put(system));
        store.configureEquipment(new JSONObject().put("battery", battery));
        // A module without capacity makes the whole total unknown, returned as null.
        assertNull(store.totalBatteryCapacity());
        // The second module now gets 0 kWh, which is allowed for a base but refused for a module.
        system.getJSONArray("modules").getJSONObject(1).put("capacityKWh", 0);
        try {
            store.configureEquipment(new JSONObject().put("battery", battery));
            fail("a module of 0 kWh is refused");
        } catch (IllegalArgumentException refused) {
            assertTrue(refused.getMessage().startsWith("Die Basis-Kapazität darf 0 kWh sein; Erweiterungsmodule müssen größer"));
        }
        // The refused configuration leaves the earlier, unknown total in place.
        assertNull(store.totalBatteryCapacity());
    }
}
