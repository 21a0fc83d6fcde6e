/*
 * Keeps the household's energy records in one JSON document in app storage: meters, readings,
 * meter changes, heating oil deliveries, tank levels, PV months and equipment. The constructor
 * finishes any interrupted commit, then loads the stored file or seeds it, migrating and
 * validating it either way. Each instance mutator copies the in-memory state, edits and validates
 * the copy, and hands it to commit, which writes a protection copy, a hash journal and the main
 * file before replacing state. Read methods derive meter segments, consumption, summaries and CSV
 * from that state. Import, merge and restore paths preview against state and archive it first; a
 * failed rollback locks all writes.
 */
package de.evdefen.hausenergie;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HouseStore {
    /**
     * Each row ties one optional appliance meter to its equipment: meter id, key under
     * "equipment", meter group and default label. migrateEquipment reads index 1 to learn whether
     * the device is enabled and passes the rest to syncMeter. Only the "hp_heat" row creates its
     * meter marked optional. Two rows share the heat pump, so enabling it activates both its
     * electric and its heat meter.
     */
    private static final String[][] OPTIONAL_METERS = {
            {"hp_electric", "heatPump", "heatpump", "Strom Wärmepumpe"},
            {"hp_heat", "heatPump", "heatpump", "Wärmemenge gesamt (optional)"},
            {"ac_electric", "splitAc", "splitac", "Strom Split-Klimaanlage"},
            {"hw_electric", "hotWaterHeatPump", "hotwaterhp", "Strom Brauchwasser-Wärmepumpe"}
    };


    /**
     * Flat battery fields from the single-device layout. normalizeBattery moves them into a first
     * system when "systems" is absent and rejects documents that have both forms;
     * configureEquipment folds incoming ones into the first incoming system. After either step
     * none of these keys remain directly on the battery object.
     */
    private static final String[] LEGACY_BATTERY_FIELDS = {
            "baseModel", "baseSerial", "baseCapacityKWh", "basePowerKW", "modules"
    };


    /**
     * Root keys that validatedDocument removes from every incoming document, and that
     * previewDocument skips as sections. This keeps such keys in an imported or restored file out
     * of the paths that go through validatedDocument.
     */
    private static final Set<String> PRIVATE_ROOT_FIELDS = new HashSet<>(Arrays.asList(
            "licence", "license", "licensing", "trial", "credentials", "password",
            "token", "accessToken", "refreshToken", "installId", "installationId"
    ));
    /**
     * App files directory that holds the main file and its side files: journal, protection copy,
     * import and restore copies, and the "haus-backups" archive folder.
     */
    private final File directory;
    /**
     * Main document "house-energy.json". All writes go through AtomicFile, so an interrupted write
     * leaves the previous complete file in place.
     */
    private final AtomicFile file;
    /**
     * Current document, read by every query. Mutators edit copies and commit assigns a copy to
     * this field only after the file has been written and verified.
     */
    private JSONObject state;
    /**
     * Optional external condition that requireWritable asks before each write once construction is
     * over; null means no condition is checked.
     */
    private BooleanSupplier writeGate;

    /** Wird gesperrt, wenn Speichern oder Wiederherstellung nicht sicher bestätigt werden
     * konnte; danach sind alle Schreibvorgänge blockiert. */
    private boolean healthy = true;
    /**
     * True only while the constructor runs. It lets the seed or migration commit run before a
     * write gate is installed, and it makes commit skip the protection and journal step for that
     * first write.
     */
    private boolean initializing = true;

    /**
     * Loads the store in a fixed order: journal recovery first, then the main file or its
     * AtomicFile backup, otherwise the bundled seed. If reading, migration or validation throws,
     * the constructor throws and no store object is handed out.
     */
    public HouseStore(Context context) throws Exception {
        directory = context.getFilesDir();
        file = new AtomicFile(new File(directory, "house-energy.json"));
        // This must come before reading the main file, because an interrupted commit can leave the
        // main file holding the new document or a partial write; recovery confirms it or puts the
        // protected previous document back first.
        recoverJournal();
        // A leftover ".bak" also counts as existing data, so a state where only the AtomicFile
        // backup survived is read instead of being replaced by the seed.
        if (file.getBaseFile().exists() || new File(directory, "house-energy.json.bak").exists()) {
            try (InputStream in = file.openRead()) {
                state = HouseJson.object(read(in));
            } catch (Exception e) {
                throw new IOException("Die gespeicherten Hausdaten konnten nicht gelesen werden. "
                        + "Sie bleiben unverändert. Bitte eine Sicherung wiederherstellen.", e);
            }
            // Migration and validation run on a copy. The file is rewritten only when migration
            // added or changed something; otherwise the validated copy simply becomes state
            // without touching disk.
            JSONObject migratable = copy(state);
            boolean migrated = migrateEquipment(migratable);
            validateDocument(migratable);
            if (migrated) commit(migratable);
            else state = migratable;
        } else {
            // First start: the seed goes through the same migration and validation as stored data
            // and is committed, so from then on the main file exists.
            try (InputStream in = context.getAssets().open("seed.json")) {
                state = HouseJson.object(read(in));
            }
            migrateEquipment(state);
            validateDocument(state);
            commit(copy(state));
        }
        // From here on commit journals every write and the write gate is checked.
        initializing = false;
    }

    /**
     * Reads a whole stream as UTF-8 and refuses anything over 32 * 1024 * 1024 = 33,554,432 bytes.
     * validateDocument applies the same limit to the serialized document, so anything the store
     * writes it can also read back. The check runs before each append, so exactly the limit is
     * still accepted.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            if (out.size() + n > 32 * 1024 * 1024) throw new IOException("Datei ist zu groß.");
            out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copies a document by serializing it with HouseJson and parsing the text back. Failure is
     * turned into an unchecked IllegalStateException, so callers working on documents already in
     * memory need not handle a checked exception.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return HouseJson.object(HouseJson.stringify(source));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the result of copy rather than state itself, so edits made by a caller do not go
     * through commit and are not persisted.
     */
    public synchronized JSONObject data() {
        return copy(state);
    }

    /**
     * Objects.requireNonNull makes a null gate throw NullPointerException; a gate can be replaced
     * by another but not removed again.
     */
    public synchronized void installWriteGate(BooleanSupplier gate) {
        writeGate = Objects.requireNonNull(gate);
    }

    public synchronized boolean healthy() {
        return healthy;
    }

    /**
     * Called first in commit and in applyImport, applyDocument and restoreBackup, so those paths
     * stop before writing any side file. The healthy flag blocks every write, construction
     * included. The gate is skipped while initializing so seeding and migration do not depend on
     * it.
     */
    private void requireWritable() throws IOException {
        if (!healthy)
            throw new IOException("Der lokale Speicher ist gesperrt. Die letzte Wiederherstellung "
                    + "konnte nicht sicher bestätigt werden. Bitte die Dateien sichern und "
                    + "die App neu starten.");
        if (!initializing && writeGate != null && !writeGate.getAsBoolean())
            throw new IOException("Die Schreibfreigabe fehlt. Bitte Lizenz und ungespeicherte "
                    + "Eingaben prüfen.");
    }

    /**
     * Lowercase SHA-256 hex of the serialized state. applyDocument compares a token taken when the
     * preview was shown with the current one to detect edits made in between.
     */
    public synchronized String snapshotToken() {
        return digest(HouseJson.stringify(state));
    }

    /**
     * Accepts only unsigned digits with an optional comma or dot and one to three decimals, for
     * example " 1234,567 " becomes 1234.567, while "1.2345", "-1" or "1e3" are rejected.
     * BigDecimal keeps the exact decimal. A long run of digits passes the pattern, but if its
     * double value is infinite the input is refused.
     */
    public static BigDecimal parseWaterDecimal(String value) {
        if (value == null || !value.trim().matches("[0-9]+([.,][0-9]{1,3})?"))
            throw new IllegalArgumentException("Wasserstände bitte mit höchstens drei "
                    + "Nachkommastellen eingeben, zum Beispiel 1234,567.");
        BigDecimal result = new BigDecimal(value.trim().replace(',', '.'));
        if (result.doubleValue() == Double.POSITIVE_INFINITY)
            throw new IllegalArgumentException("Die Zahl ist zu groß.");
        return result;
    }

    /**
     * Any raw value is turned into text first, so a Number is checked through its Java string
     * form: 12.5 gives "12.5" and passes, while a double printed in exponent form such as "1.0E10"
     * fails the pattern.
     */
    private static BigDecimal waterValue(Object raw) {
        return parseWaterDecimal(String.valueOf(raw));
    }

    /**
     * SHA-256 over the UTF-8 bytes, rendered as 64 lowercase hex characters by masking each signed
     * byte with 255; used for the snapshot token and the journal hashes.
     */
    private static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte b : bytes)
                value.append(String.format(Locale.ROOT, "%02x", b & 255));
            return value.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the value only when the key is absent; an existing key keeps its value even when it
     * holds JSON null. Returns whether it added, and callers OR that into their change flag.
     */
    private static boolean defaultValue(JSONObject target, String key, Object value) throws Exception {
        if (target.has(key)) return false;
        target.put(key, value);
        return true;
    }

    /**
     * Linear search returning the first element whose "id" equals the given id, or null;
     * getJSONObject throws if an element is not an object.
     */
    private static JSONObject findById(JSONArray array, String id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * True as soon as any of the flat legacy battery keys is present on the battery object.
     */
    private static boolean hasLegacyBattery(JSONObject battery) {
        for (String field : LEGACY_BATTERY_FIELDS)
            if (battery.has(field)) return true;
        return false;
    }

    /** Stellt alte flache Batteriedaten vollständig in die Liste der Basisgeräte um. */
    private static boolean normalizeBattery(JSONObject battery) throws Exception {
        // When "systems" is missing, one system "battery-base-1" is built from the flat values,
        // with defaults for absent ones (capacity JSON null, power 2.5), and the flat keys are
        // removed. Then every system and module gets missing defaults. The first system's meter
        // ids default to "battery_charge" and "battery_discharge", later ones to
        // "battery_<id>_charge"; a system with id "b2" gets "battery_b2_charge". Returns true when
        // anything was added or moved.
        boolean changed = false;
        if (!battery.has("systems")) {
            JSONObject legacy = new JSONObject()
                    .put("id", "battery-base-1")
                    .put("label", "Basisgerät 1")
                    .put("active", true)
                    .put("chargeMeterId", "battery_charge")
                    .put("dischargeMeterId", "battery_discharge");
            legacy.put("baseModel", battery.has("baseModel") ? battery.get("baseModel") : "");
            legacy.put("baseSerial", battery.has("baseSerial") ? battery.get("baseSerial") : "");
            legacy.put("baseCapacityKWh", battery.has("baseCapacityKWh")
                    ? battery.get("baseCapacityKWh") : JSONObject.NULL);
            legacy.put("basePowerKW", battery.has("basePowerKW")
                    ? battery.get("basePowerKW") : 2.5);
            legacy.put("modules", battery.has("modules") ? battery.get("modules") : new JSONArray());
            battery.put("systems", new JSONArray().put(legacy));
            for (String field : LEGACY_BATTERY_FIELDS) battery.remove(field);
            changed = true;
        } else if (hasLegacyBattery(battery)) {
            throw new IllegalArgumentException("Die Sicherung enthält widersprüchliche alte und "
                    + "neue Speicherangaben.");
        }

        JSONArray systems = battery.getJSONArray("systems");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            // getString throws when a system has no id; this path does not generate ids, unlike
            // configureEquipment.
            String systemId = system.getString("id");
            changed |= defaultValue(system, "label", "Basisgerät " + (i + 1));
            changed |= defaultValue(system, "active", true);
            changed |= defaultValue(system, "baseModel", "");
            changed |= defaultValue(system, "baseSerial", "");
            changed |= defaultValue(system, "baseCapacityKWh", JSONObject.NULL);
            changed |= defaultValue(system, "basePowerKW", 2.5);
            changed |= defaultValue(system, "modules", new JSONArray());
            changed |= defaultValue(system, "chargeMeterId", i == 0
                    ? "battery_charge" : "battery_" + systemId + "_charge");
            changed |= defaultValue(system, "dischargeMeterId", i == 0
                    ? "battery_discharge" : "battery_" + systemId + "_discharge");
            // Module defaults do not include an id; validateEquipment later requires every module
            // to carry a non-blank unique string id.
            JSONArray modules = system.getJSONArray("modules");
            for (int module = 0; module < modules.length(); module++) {
                JSONObject item = modules.getJSONObject(module);
                changed |= defaultValue(item, "label", "");
                changed |= defaultValue(item, "serial", "");
                changed |= defaultValue(item, "capacityKWh", JSONObject.NULL);
                changed |= defaultValue(item, "powerKW", 2.5);
                changed |= defaultValue(item, "active", true);
            }
        }
        return changed;
    }

    /**
     * Makes sure the meter with this id exists for its equipment role and that its active flag
     * matches. A missing meter is created as a kWh meter with empty number and register and a
     * first segment "<id>-initial"; battery meters also remember the label they were created from.
     * Returns true when the meters array changed.
     */
    private static boolean syncMeter(JSONArray meters, String id, String group,
                                     String label, boolean active, boolean optional)
            throws Exception {
        JSONObject meter = findById(meters, id);
        if (meter == null) {
            JSONObject fresh = new JSONObject()
                    .put("id", id)
                    .put("label", label)
                    .put("group", group)
                    .put("unit", "kWh")
                    .put("number", "")
                    .put("register", "")
                    .put("currentSegment", id + "-initial")
                    .put("active", active);
            if (optional) fresh.put("optional", true);
            if ("battery".equals(group)) fresh.put("equipmentLabel", label);
            meters.put(fresh);
            return true;
        }

        // An existing meter must already belong to the same group and count kWh; otherwise the id
        // is used by a different kind of meter and the document is rejected.
        if (!group.equals(meter.getString("group"))
                || !"kWh".equals(meter.getString("unit")))
            throw new IllegalArgumentException("Die Zuordnung eines Anlagenzählers ist ungültig.");
        // The flag is rewritten when it is absent, not a Boolean, or different from the wanted
        // value.
        boolean changed = !(meter.opt("active") instanceof Boolean)
                || meter.getBoolean("active") != active;
        if (changed) meter.put("active", active);

        // Battery meter labels follow equipment renames only while they still look generated:
        // equal to the last recorded equipmentLabel or to one of the two bare default texts. A
        // label the user edited is left alone, but equipmentLabel always tracks the latest
        // generated text. Example: a label equal to equipmentLabel "Basisgerät 1 – Geladene
        // Energie gesamt" becomes "Garage – Geladene Energie gesamt" after the system is renamed
        // "Garage".
        if ("battery".equals(group)) {
            String equipmentLabel = text(meter, "equipmentLabel");
            String current = text(meter, "label");
            boolean generated = !equipmentLabel.isEmpty() && equipmentLabel.equals(current)
                    || current.equals("Geladene Energie gesamt")
                    || current.equals("Entladene Energie gesamt");
            if (generated && !label.equals(current)) {
                meter.put("label", label);
                changed = true;
            }
            if (!label.equals(equipmentLabel)) {
                meter.put("equipmentLabel", label);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Brings a document to the current equipment shape in place and reports whether anything
     * changed. Order: check the schema version, add missing device objects and defaults, normalize
     * the battery, validate the equipment, then create or update the appliance and battery meters
     * to match the enabled flags. Called at load, after equipment edits, for incoming documents
     * and during journal recovery.
     */
    private static boolean migrateEquipment(JSONObject document) throws Exception {
        // The version must be a Number equal to 1 by BigDecimal comparison, so 1 and 1.0 pass
        // while the string "1" or 2 fail.
        if (!(document.opt("schemaVersion") instanceof Number)
                || new BigDecimal(String.valueOf(document.opt("schemaVersion")))
                .compareTo(BigDecimal.ONE) != 0)
            throw new IllegalArgumentException("Diese Sicherungsversion wird nicht unterstützt.");
        boolean changed = false;
        if (!document.has("equipment")) {
            document.put("equipment", new JSONObject());
            changed = true;
        }
        JSONObject equipment = document.getJSONObject("equipment");
        String[][] defaults = {
                {"heatPump", "Wärmepumpe"},
                {"splitAc", "Split-Klimaanlage"},
                {"hotWaterHeatPump", "Brauchwasser-Wärmepumpe"},
                {"battery", "PV-Stromspeicher"}
        };
        for (String[] entry : defaults) {
            if (!equipment.has(entry[0])) {
                equipment.put(entry[0], new JSONObject());
                changed = true;
            }
            JSONObject device = equipment.getJSONObject(entry[0]);
            changed |= defaultValue(device, "enabled", false);
            // The battery gets no label default; its labels live on the individual systems.
            if (!"battery".equals(entry[0]))
                changed |= defaultValue(device, "label", entry[1]);
            if ("hotWaterHeatPump".equals(entry[0])) {
                changed |= defaultValue(device, "tankVolumeLiters", JSONObject.NULL);
                changed |= defaultValue(device, "seasonStartMonth", JSONObject.NULL);
                changed |= defaultValue(device, "seasonEndMonth", JSONObject.NULL);
            }
        }

        JSONObject battery = equipment.getJSONObject("battery");
        changed |= normalizeBattery(battery);
        // Validation comes before the meter sync so the getBoolean calls below can rely on
        // "enabled" and "active" being Booleans.
        validateEquipment(equipment);

        // getJSONArray throws when "meters" is missing, so documents without a meter list fail
        // here.
        JSONArray meters = document.getJSONArray("meters");
        for (String[] definition : OPTIONAL_METERS) {
            JSONObject device = equipment.getJSONObject(definition[1]);
            boolean active = device.getBoolean("enabled");
            changed |= syncMeter(meters, definition[0], definition[2],
                    definition[3], active, "hp_heat".equals(definition[0]));
        }

        JSONArray systems = battery.getJSONArray("systems");
        Set<String> relevant = new HashSet<>();
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            // A system's two meters are active only when the battery as a whole is enabled and the
            // system itself is active.
            boolean active = battery.getBoolean("enabled") && system.getBoolean("active");
            String label = system.getString("label");
            String charge = system.getString("chargeMeterId");
            String discharge = system.getString("dischargeMeterId");
            relevant.add(charge);
            relevant.add(discharge);
            changed |= syncMeter(meters, charge, "battery",
                    label + " – Geladene Energie gesamt", active, false);
            changed |= syncMeter(meters, discharge, "battery",
                    label + " – Entladene Energie gesamt", active, false);
        }

        // Battery meters no longer referenced by any system are switched off but kept, so readings
        // that point to them still find their meter, which validateDocument requires.
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            if ("battery".equals(meter.optString("group"))
                    && !relevant.contains(meter.optString("id"))
                    && meter.optBoolean("active", false)) {
                meter.put("active", false);
                changed = true;
            }
        }
        return changed;
    }

    public synchronized JSONObject equipment() {
        // Returns a copy of the equipment object; callers edit it and send it back through
        // configureEquipment.
        return copy(state.optJSONObject("equipment"));
    }

    public synchronized boolean equipmentEnabled(String kind) {
        // An unknown kind or a missing or non-Boolean "enabled" flag yields false.
        JSONObject item = state.optJSONObject("equipment").optJSONObject(kind);
        return item != null && item.optBoolean("enabled", false);
    }

    /**
     * Sums the base capacity of active systems and of their active modules. One unknown (JSON
     * null) capacity among the counted parts makes the whole result null instead of an understated
     * total; inactive systems and modules are skipped even when unknown. Example: base 5.0 with
     * active modules 2.5 and inactive 3.0 gives 7.5; the same with base null gives null.
     */
    public synchronized Double totalBatteryCapacity() {
        Double total = null;
        JSONArray systems = state.optJSONObject("equipment")
                .optJSONObject("battery").optJSONArray("systems");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.optJSONObject(i);
            if (!system.optBoolean("active", true)) continue;
            if (system.isNull("baseCapacityKWh")) return null;
            // total starts as null so that "no active system" yields null rather than 0.
            total = (total == null ? 0 : total) + system.optDouble("baseCapacityKWh");
            JSONArray modules = system.optJSONArray("modules");
            for (int m = 0; m < modules.length(); m++) {
                JSONObject module = modules.optJSONObject(m);
                if (!module.optBoolean("active", true)) continue;
                if (module.isNull("capacityKWh")) return null;
                total += module.optDouble("capacityKWh");
            }
        }
        if (total == null || Double.isInfinite(total) || Double.isNaN(total)) return null;
        return total;
    }

    /**
     * Builds the new module list from the incoming one and keeps previously stored modules that
     * the input omits, marked inactive instead of deleted. Blank or missing ids get a random UUID
     * and a repeated id is rejected. Example: stored [a, b], incoming [b, new] gives [b, new with
     * UUID, a inactive].
     */
    private static JSONArray retainModules(JSONArray source,
                                           JSONArray previous) throws Exception {
        JSONArray result = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = copy(source.getJSONObject(i));
            if (!item.has("id") || item.isNull("id")
                    || item.optString("id").trim().isEmpty())
                item.put("id", id());
            if (!ids.add(item.getString("id")))
                throw new IllegalArgumentException(
                        "Ein Erweiterungsmodul wurde doppelt angegeben.");
            defaultValue(item, "label", "");
            defaultValue(item, "serial", "");
            defaultValue(item, "capacityKWh", JSONObject.NULL);
            defaultValue(item, "powerKW", 2.5);
            defaultValue(item, "active", true);
            result.put(item);
        }
        for (int i = 0; i < previous.length(); i++) {
            JSONObject old = previous.getJSONObject(i);
            if (!ids.contains(old.getString("id"))) {
                JSONObject inactive = copy(old);
                inactive.put("active", false);
                result.put(inactive);
            }
        }
        return result;
    }

    /** Ersetzt die Stammdaten, verändert aber keine Messwerte und erhält vorhandene Zähler-IDs. */
    public synchronized void configureEquipment(JSONObject incoming) throws Exception {
        // The incoming object may contain any subset of the four device kinds; each of its fields
        // overwrites the same field of the stored device, and fields it does not mention keep
        // their stored values. Battery systems are then rebuilt by id, validated, meter-synced by
        // migrateEquipment, audited and committed; nothing reaches state unless commit succeeds.
        if (incoming == null)
            throw new IllegalArgumentException("Die Anlagenangaben fehlen.");
        JSONObject sourceDraft = copy(incoming);
        JSONObject updated = copy(state);
        JSONObject old = copy(updated.getJSONObject("equipment"));
        // A second copy is edited so that old keeps the unmodified equipment for the audit entry
        // and the lookup of previous systems.
        JSONObject equipment = copy(old);
        Iterator<String> keys = sourceDraft.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!Arrays.asList("heatPump", "splitAc", "hotWaterHeatPump", "battery")
                    .contains(key))
                throw new IllegalArgumentException("Unbekannte Anlagenart: " + key);
            JSONObject source = sourceDraft.getJSONObject(key);
            // getJSONObject throws when an incoming kind is not a JSON object.
            JSONObject target = equipment.getJSONObject(key);
            for (Iterator<String> fields = source.keys(); fields.hasNext(); ) {
                String field = fields.next();
                target.put(field, source.get(field));
            }
        }
        JSONObject battery = equipment.getJSONObject("battery");
        JSONArray oldSystems = old.getJSONObject("battery").getJSONArray("systems");
        // Flat legacy fields sent by a caller are moved into the first incoming system, or into a
        // fresh default first system when none was sent, so the flat layout still updates the
        // first base device.
        if (hasLegacyBattery(battery)) {
            JSONArray incomingSystems = battery.getJSONArray("systems");
            JSONObject legacy = incomingSystems.length() > 0
                    ? copy(incomingSystems.getJSONObject(0))
                    : new JSONObject().put("id", "battery-base-1")
                    .put("label", "Basisgerät 1")
                    .put("active", true)
                    .put("chargeMeterId", "battery_charge")
                    .put("dischargeMeterId", "battery_discharge");
            for (String field : LEGACY_BATTERY_FIELDS) {
                if (battery.has(field)) {
                    legacy.put(field, battery.get(field));
                    battery.remove(field);
                }
            }
            if (incomingSystems.length() == 0) incomingSystems.put(legacy);
            else incomingSystems.put(0, legacy);
        }
        JSONArray incomingSystems = battery.getJSONArray("systems");
        JSONArray systems = new JSONArray();
        Set<String> usedSystemIds = new HashSet<>();
        for (int i = 0; i < incomingSystems.length(); i++) {
            JSONObject item = copy(incomingSystems.getJSONObject(i));
            if (!item.has("id") || item.isNull("id")
                    || item.optString("id").trim().isEmpty())
                item.put("id", id());
            String systemId = item.getString("id");
            if (!usedSystemIds.add(systemId))
                throw new IllegalArgumentException(
                        "Ein Basisgerät wurde doppelt angegeben.");
            // Systems merge by id: incoming fields overlay the stored system, so omitted fields
            // keep their stored values, and an unknown id starts empty and receives the defaults
            // below.
            JSONObject previous = findById(oldSystems, systemId);
            JSONObject merged = previous == null ? new JSONObject() : copy(previous);
            for (Iterator<String> fields = item.keys(); fields.hasNext(); ) {
                String field = fields.next();
                merged.put(field, item.get(field));
            }
            defaultValue(merged, "label", "Basisgerät " + (i + 1));
            defaultValue(merged, "active", true);
            defaultValue(merged, "baseModel", "");
            defaultValue(merged, "baseSerial", "");
            defaultValue(merged, "baseCapacityKWh", JSONObject.NULL);
            defaultValue(merged, "basePowerKW", 2.5);
            defaultValue(merged, "modules", new JSONArray());
            // An existing system's meter ids must stay as stored, because readings already
            // recorded for that system belong to those meters.
            if (previous != null) {
                if (merged.has("chargeMeterId") && !merged.getString("chargeMeterId")
                        .equals(previous.getString("chargeMeterId")))
                    throw new IllegalArgumentException("Die Zählerzuordnung eines vorhandenen "
                            + "Basisgeräts darf nicht geändert werden.");
                if (merged.has("dischargeMeterId") && !merged.getString("dischargeMeterId")
                        .equals(previous.getString("dischargeMeterId")))
                    throw new IllegalArgumentException("Die Zählerzuordnung eines vorhandenen "
                            + "Basisgeräts darf nicht geändert werden.");
            }
            // Newly added systems get meter ids built from their own id, for example
            // "battery_<id>_charge", unless the input supplied one.
            defaultValue(merged, "chargeMeterId", "battery_" + systemId + "_charge");
            defaultValue(merged, "dischargeMeterId",
                    "battery_" + systemId + "_discharge");
            merged.put("modules", retainModules(merged.getJSONArray("modules"),
                    previous == null ? new JSONArray() : previous.getJSONArray("modules")));
            systems.put(merged);
        }
        // Systems the input omits are kept but switched off, like modules; migrateEquipment then
        // deactivates their meters without deleting readings.
        for (int i = 0; i < oldSystems.length(); i++) {
            JSONObject oldSystem = oldSystems.getJSONObject(i);
            if (!usedSystemIds.contains(oldSystem.getString("id"))) {
                JSONObject inactive = copy(oldSystem);
                inactive.put("active", false);
                systems.put(inactive);
            }
        }
        battery.put("systems", systems);
        validateEquipment(equipment);
        updated.put("equipment", equipment);
        // Re-running the migration syncs meters with new, renamed or deactivated systems; its
        // change flag is not needed because the document is committed in any case.
        migrateEquipment(updated);
        audit(updated, "equipment", old, equipment);
        commit(updated);
    }


    /**
     * The capacity key must exist. JSON null means unknown and is accepted; otherwise the value
     * must be a finite Number that is not negative. The base capacity may be 0 but a module must
     * be larger than 0: base 0 passes, module 0 and any -1 are rejected.
     */
    private static void capacity(JSONObject owner, String field) throws Exception {
        if (!owner.has(field))
            throw new IllegalArgumentException("Ein Kapazitätsfeld fehlt.");
        if (owner.isNull(field)) return;
        if (!(owner.get(field) instanceof Number))
            throw new IllegalArgumentException("Die Speicherkapazität muss eine Zahl sein.");
        double value = finiteNumeric(owner, field);
        if (value < 0 || ("baseCapacityKWh".equals(field) ? false : value == 0))
            throw new IllegalArgumentException("Die Basis-Kapazität darf 0 kWh sein; "
                    + "Erweiterungsmodule müssen größer als 0 kWh sein. Unbekannte Werte "
                    + "bitte leer lassen.");
    }

    /**
     * get throws when the key is missing, so this checks presence as well as type.
     */
    private static void requireString(JSONObject owner, String field) throws Exception {
        if (!(owner.get(field) instanceof String))
            throw new IllegalArgumentException("Ungültige Anlagenangabe: " + field);
    }

    /**
     * The key must exist; JSON null is accepted as unknown, anything else must be a non-negative
     * finite Number.
     */
    private static void optionalNonnegative(JSONObject owner, String field) throws Exception {
        if (!owner.has(field))
            throw new IllegalArgumentException("Eine Anlagenangabe fehlt: " + field);
        if (!owner.isNull(field)) numeric(owner, field);
    }

    /**
     * Checks the equipment shape and ranges; each violation throws IllegalArgumentException. Every
     * device needs a Boolean "enabled", and every device except the battery a string label. The
     * hot water tank volume is null or greater than 0, and the season months are both null or both
     * whole numbers from 1 to 12, with no order required between start and end.
     */
    private static void validateEquipment(JSONObject equipment) throws Exception {
        for (String kind : new String[]{"heatPump", "splitAc", "hotWaterHeatPump", "battery"}) {
            JSONObject item = equipment.getJSONObject(kind);
            if (!(item.get("enabled") instanceof Boolean))
                throw new IllegalArgumentException("Die Anlagenaktivierung ist ungültig.");
            if (!"battery".equals(kind)) requireString(item, "label");
        }
        JSONObject hotWater = equipment.getJSONObject("hotWaterHeatPump");
        if (!hotWater.has("tankVolumeLiters"))
            throw new IllegalArgumentException("Das Speichervolumen fehlt.");
        if (!hotWater.isNull("tankVolumeLiters")
                && numeric(hotWater, "tankVolumeLiters") <= 0)
            throw new IllegalArgumentException(
                    "Ein bekanntes Brauchwasservolumen muss größer als 0 Liter sein.");
        if (!hotWater.has("seasonStartMonth") || !hotWater.has("seasonEndMonth"))
            throw new IllegalArgumentException("Angaben zur üblichen Betriebszeit fehlen.");
        boolean startMissing = hotWater.isNull("seasonStartMonth");
        boolean endMissing = hotWater.isNull("seasonEndMonth");
        if (startMissing != endMissing)
            throw new IllegalArgumentException("Für die übliche Betriebszeit bitte Anfangs- "
                    + "und Endmonat gemeinsam angeben oder beide leer lassen.");
        for (String field : new String[]{"seasonStartMonth", "seasonEndMonth"}) {
            if (hotWater.isNull(field)) continue;
            Object value = hotWater.get(field);
            if (!(value instanceof Number) || Double.isNaN(((Number) value).doubleValue())
                    || Double.isInfinite(((Number) value).doubleValue())
                    || ((Number) value).doubleValue() < 1
                    || ((Number) value).doubleValue() > 12
                    || ((Number) value).doubleValue() != Math.rint(
                    ((Number) value).doubleValue()))
                throw new IllegalArgumentException(
                        "Betriebsmonate müssen ganze Zahlen von 1 bis 12 sein.");
        }

        // System ids are unique among systems, module ids unique across all systems, and each
        // charge or discharge meter id starts with "battery_" and is used only once across all
        // systems, so two systems never share a meter.
        JSONArray systems = equipment.getJSONObject("battery").getJSONArray("systems");
        Set<String> systemIds = new HashSet<>();
        Set<String> moduleIds = new HashSet<>();
        Set<String> meterRoles = new HashSet<>();
        // The total is summed only to reject capacities whose sum overflows to infinity, for
        // example two values near Double.MAX_VALUE.
        double total = 0;
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            requireString(system, "id");
            uniqueId(system, systemIds);
            requireString(system, "label");
            requireString(system, "baseModel");
            requireString(system, "baseSerial");
            if (!(system.get("active") instanceof Boolean))
                throw new IllegalArgumentException("Die Basisgerät-Aktivierung ist ungültig.");
            capacity(system, "baseCapacityKWh");
            optionalNonnegative(system, "basePowerKW");
            for (String field : new String[]{"chargeMeterId", "dischargeMeterId"}) {
                requireString(system, field);
                String meterId = system.getString(field);
                if (!meterId.startsWith("battery_") || !meterRoles.add(meterId))
                    throw new IllegalArgumentException(
                            "Speicherzähler wurden mehrfach oder falsch zugeordnet.");
            }
            if (system.getBoolean("active") && !system.isNull("baseCapacityKWh"))
                total += system.getDouble("baseCapacityKWh");

            JSONArray modules = system.getJSONArray("modules");
            int active = 0;
            for (int j = 0; j < modules.length(); j++) {
                JSONObject module = modules.getJSONObject(j);
                requireString(module, "id");
                uniqueId(module, moduleIds);
                requireString(module, "label");
                requireString(module, "serial");
                if (!(module.get("active") instanceof Boolean))
                    throw new IllegalArgumentException("Die Modulaktivierung ist ungültig.");
                capacity(module, "capacityKWh");
                optionalNonnegative(module, "powerKW");
                if (module.getBoolean("active")) {
                    active++;
                    if (system.getBoolean("active") && !module.isNull("capacityKWh"))
                        total += module.getDouble("capacityKWh");
                }
            }
            // Only active modules count toward the limit of five, so inactive modules kept by
            // retainModules never block an edit.
            if (active > 5)
                throw new IllegalArgumentException(
                        "Pro Basisgerät sind höchstens fünf aktive Erweiterungsmodule möglich.");
        }
        if (Double.isInfinite(total) || Double.isNaN(total))
            throw new IllegalArgumentException("Die gesamte Speicherkapazität ist zu groß.");
    }

    /**
     * Accepts an optional minus sign, digits and one decimal part after a comma or dot, without
     * exponent or thousands separators; "1234,56" gives 1234.56. The zero test catches underflow:
     * a tiny positive input with hundreds of decimal places parses to 0.0 while its BigDecimal
     * sign is 1, so it is rejected instead of silently becoming zero.
     */
    public static double parseDecimal(String value) {
        if (value == null || value.trim().isEmpty())
            throw new IllegalArgumentException("Bitte einen Wert eingeben.");
        String text = value.trim();
        if (!text.matches("-?[0-9]+([.,][0-9]+)?"))
            throw new IllegalArgumentException(
                    "Bitte eine Zahl ohne Tausendertrennzeichen eingeben, zum Beispiel 1234,56.");
        double result;
        try {
            result = Double.parseDouble(text.replace(',', '.'));
        } catch (Exception e) {
            throw new IllegalArgumentException("Die Zahl ist ungültig.");
        }
        if (Double.isNaN(result) || Double.isInfinite(result)
                || (result == 0
                && new BigDecimal(text.replace(',', '.')).signum() != 0))
            throw new IllegalArgumentException(
                    "Die Zahl ist zu groß, zu klein oder ungültig.");
        return result;
    }

    /**
     * Only strict yyyy-MM-dd text passes; the LocalDate round trip rejects impossible days such as
     * month 13 or day 30 in February. Because all stored dates have this fixed-width form, plain
     * string comparison orders them by date, which the segment, reading and change lookups rely
     * on.
     */
    private static void date(String value) {
        try {
            if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || !LocalDate.parse(value).toString().equals(value))
                throw new Exception();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bitte ein gültiges Datum eingeben.");
        }
    }

    /**
     * Rejects NaN, infinities and negatives; the label is put in front of the error text.
     */
    private static void nonnegative(double value, String label) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0)
            throw new IllegalArgumentException(label + " muss eine gültige Zahl ab 0 sein.");
    }

    /**
     * Throws instead of returning null when no meter has the id, so callers can use the result
     * directly.
     */
    private static JSONObject meter(JSONObject document, String id) {
        JSONArray meters = document.optJSONArray("meters");
        if (meters != null) for (int i = 0; i < meters.length(); i++) {
            JSONObject item = meters.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        throw new IllegalArgumentException("Der Zähler wurde nicht gefunden.");
    }

    /**
     * Returns copies of active meters only, where a missing "active" flag counts as active; a null
     * group returns every active meter.
     */
    public synchronized JSONArray meters(String group) {
        JSONArray result = new JSONArray();
        JSONArray source = state.optJSONArray("meters");
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (group == null || group.equals(item.optString("group")))
                if (item.optBoolean("active", true)) result.put(copy(item));
        }
        return result;
    }

    /**
     * A missing key or JSON null becomes empty text instead of the word "null".
     */
    private static String text(JSONObject item, String key) {
        return item.isNull(key) ? "" : item.optString(key, "");
    }

    /**
     * A change's boundary is its "date", or "firstNewReadingDate" when the date is missing or
     * null; empty text marks an undated change, which every caller skips.
     */
    private static String boundary(JSONObject change) {
        String date = text(change, "date");
        return date.isEmpty() ? text(change, "firstNewReadingDate") : date;
    }

    /**
     * Finds the segment, one stretch of one physical meter, that a date falls into. It starts at
     * the earliest dated change's oldSegment (or currentSegment when there is no change) and steps
     * to each newSegment whose boundary is on or before the date. Example with changes A→B at day
     * D1 and B→C at a later day D2: a date before D1 gives A, D1 up to the day before D2 gives B,
     * D2 and later give C. Changes whose newSegment is null do not move the segment.
     */
    private static String segment(JSONObject document, String meterId, String date) {
        JSONObject meter = meter(document, meterId);
        String segment = meter.optString("currentSegment", "default");
        ArrayList<JSONObject> changes = new ArrayList<>();
        JSONArray all = document.optJSONArray("meterChanges");
        for (int i = 0; i < all.length(); i++) {
            JSONObject change = all.optJSONObject(i);
            if (meterId.equals(change.optString("meterId"))
                    && !boundary(change).isEmpty()) changes.add(change);
        }
        changes.sort((a, b) -> boundary(a).compareTo(boundary(b)));
        if (!changes.isEmpty()) {
            segment = changes.get(0).optString("oldSegment", segment);
            for (JSONObject change : changes) {
                if (boundary(change).compareTo(date) <= 0
                        && !change.isNull("newSegment"))
                    segment = change.optString("newSegment", segment);
            }
        }
        return segment;
    }

    /**
     * A stored "segment" wins; only readings without one get the segment derived from their date.
     */
    private static String recordSegment(JSONObject document, JSONObject reading) {
        return reading.optString("segment", segment(document,
                reading.optString("meterId"), reading.optString("date")));
    }

    /**
     * The date is checked first, so malformed input throws IllegalArgumentException instead of
     * mis-sorting as text.
     */
    public synchronized String meterSegmentAt(String meterId, String date) {
        date(date);
        return segment(state, meterId, date);
    }

    /**
     * Returns a copy of the newest reading of the meter on or before the date; a null or empty
     * date becomes "9999-12-31", which covers every stored date. When two readings share the
     * newest date, as old end and new start do on a change day, the one in the segment valid for
     * that date wins, which is the new meter's start reading.
     */
    public synchronized JSONObject latestReading(String meterId, String date) {
        if (date == null || date.isEmpty()) date = "9999-12-31";
        JSONArray readings = state.optJSONArray("readings");
        JSONObject best = null;
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            if (!meterId.equals(reading.optString("meterId"))
                    || reading.optString("date").compareTo(date) > 0) continue;
            if (best == null || reading.optString("date")
                    .compareTo(best.optString("date")) > 0
                    || (reading.optString("date").equals(best.optString("date")) && 
                    recordSegment(state, reading)
                            .equals(segment(state, meterId, reading.optString("date")))))
                best = reading;
        }
        return best == null ? null : copy(best);
    }

    public synchronized String meterNumberAt(String meterId, String date) {
        // The segment valid on the date picks which meter number applies, so a date before a
        // change reports the old meter's number.
        if (date == null || date.isEmpty()) date = "9999-12-31";
        JSONObject meter = meter(state, meterId);
        return numberForSegment(state, meter, segment(state, meterId, date));
    }

    /**
     * The current segment reports the meter's own number. For an earlier segment the first change
     * in array order that closed it (oldNumber) or opened it (newNumber) supplies the number; with
     * no such change the result is empty. Example: a change A→B with oldNumber "111" while the
     * meter now shows "222" in B gives "111" for segment A.
     */
    private static String numberForSegment(JSONObject document,
                                           JSONObject meter, String segment) {
        if (segment.equals(meter.optString("currentSegment", "default")))
            return text(meter, "number");
        JSONArray changes = document.optJSONArray("meterChanges");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.optJSONObject(i);
            if (!meter.optString("id").equals(change.optString("meterId"))) continue;
            if (segment.equals(text(change, "oldSegment")))
                return text(change, "oldNumber");
            if (segment.equals(text(change, "newSegment")))
                return text(change, "newNumber");
        }
        return segment.equals(meter.optString("currentSegment", "default"))
                ? text(meter, "number") : "";
    }

    /**
     * Copies of readings sorted newest first; a null meterId includes every meter. The sort is
     * stable, so readings on the same date keep their order in the document.
     */
    public synchronized JSONArray readingHistory(String meterId) {
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray readings = state.optJSONArray("readings");
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            if (meterId != null && !meterId.equals(reading.optString("meterId")))
                continue;
            list.add(reading);
        }
        list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        JSONArray result = new JSONArray();
        for (JSONObject item : list) result.put(copy(item));
        return result;
    }

    /**
     * Builds the common "not available" result: value null, the reason text, and whatever reading
     * dates were found so far, or null.
     */
    private static JSONObject unavailableConsumption(String meterId,
                                                     String reason, String from, String to) {
        try {
            return new JSONObject()
                    .put("meterId", meterId)
                    .put("available", false)
                    .put("value", JSONObject.NULL)
                    .put("fromDate", from == null ? JSONObject.NULL : from)
                    .put("toDate", to == null ? JSONObject.NULL : to)
                    .put("reason", reason);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Verbrauch zwischen den letzten Ablesungen bis zu den gewählten Daten;
     * berücksichtigt jeden vollständig dokumentierten Zählertausch und lehnt
     * ungeklärte Zwischenstände ab.
     */
    public synchronized JSONObject consumptionBetween(String meterId,
                                                      String from, String to) {
        // Declared outside the try so the catch can still report the reading dates found. The
        // method takes the newest reading on or before each bound, rejects uncertain readings in
        // range, then walks the meter changes in between leg by leg, adding oldEnd minus the
        // previous value for each closed segment and the end value minus the last newStart.
        // Example: start 100 on meter A, change with oldEnd 150 and newStart 0, end reading 30
        // gives 50 + 30 = 80.
        String startDate = null;
        String endDate = null;
        try {
            date(from);
            date(to);
            if (from.compareTo(to) > 0)
                return unavailableConsumption(meterId,
                        "Das Enddatum liegt vor dem Anfangsdatum.", null, null);

            JSONObject meter = meter(state, meterId);
            double previous;
            String segment;
            String endSegment;
            // The readings used may lie before the requested dates, and the result reports their
            // dates as fromDate and toDate, not the requested ones.
            JSONObject start = latestReading(meterId, from);
            JSONObject end = latestReading(meterId, to);
            if (start == null || end == null)
                return unavailableConsumption(meterId,
                        "Für diesen Zeitraum fehlt eine Anfangs- oder Endablesung.",
                        start == null ? null : start.optString("date"),
                        end == null ? null : end.optString("date"));

            startDate = start.getString("date");
            endDate = end.getString("date");
            // Both bounds resolving to the same reading day leave no interval to measure.
            if (startDate.equals(endDate))
                return unavailableConsumption(meterId,
                        "Für einen Verbrauch werden Ablesungen an zwei verschiedenen Tagen "
                                + "benötigt.", startDate, endDate);
            segment = recordSegment(state, start);
            endSegment = recordSegment(state, end);
            previous = start.getDouble("value");
            double total = 0;
            boolean water = "water".equals(meter.optString("group"));
            // Water meters are also summed as BigDecimal from the stored values' text, so
            // three-decimal values add up exactly; the double total is still kept for the
            // finiteness check below.
            BigDecimal exactPrevious = water
                    ? new BigDecimal(String.valueOf(start.get("value"))) : BigDecimal.ZERO;
            BigDecimal exactTotal = BigDecimal.ZERO;

            JSONArray readings = state.getJSONArray("readings");
            for (int i = 0; i < readings.length(); i++) {
                JSONObject reading = readings.getJSONObject(i);
                if (!meterId.equals(reading.optString("meterId"))) continue;
                // Any reading with an uncertain date between the two reading days makes the period
                // unavailable, because it cannot be placed in order.
                if (reading.optString("date").compareTo(startDate) >= 0
                        && reading.optString("date").compareTo(endDate) <= 0
                        && "dateUncertain".equals(reading.optString("quality")))
                    return unavailableConsumption(meterId,
                            "Im Zeitraum liegt eine Ablesung mit ungeklärtem Datum.",
                            startDate, endDate);
            }

            ArrayList<JSONObject> legs = new ArrayList<>();
            JSONArray changes = state.getJSONArray("meterChanges");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                String changeDate = boundary(change);
                // Only changes strictly after the start reading's day and up to the end reading's
                // day count. For a change recorded by addMeterChange on the start day,
                // latestReading already returns the new meter's start reading, so that change is
                // already behind the start.
                if (meterId.equals(change.optString("meterId"))
                        && !changeDate.isEmpty()
                        && changeDate.compareTo(startDate) > 0
                        && changeDate.compareTo(endDate) <= 0) legs.add(change);
            }
            legs.sort((a, b) -> boundary(a).compareTo(boundary(b)));
            String segmentStartDate = startDate;
            for (JSONObject change : legs) {
                // An explicit "confirmed" flag decides; without one, only changes whose source is
                // user input count as confirmed.
                boolean changeConfirmed = change.has("confirmed")
                        ? change.optBoolean("confirmed", false)
                        : "Nutzereingabe".equals(text(change, "source"));
                // Each change must be dated, confirmed, carry both values and a new segment, and
                // continue from the segment reached so far; otherwise the chain between the two
                // readings is broken.
                if (change.isNull("date") || !changeConfirmed
                        || change.isNull("oldEnd") || change.isNull("newStart")
                        || change.isNull("newSegment")
                        || !segment.equals(text(change, "oldSegment")))
                    return unavailableConsumption(meterId,
                            "Ein Zählerwechsel ist nicht vollständig mit Datum, "
                                    + "Endstand und Anfangsstand dokumentiert.",
                            startDate, endDate);
                double oldEnd = change.getDouble("oldEnd");
                String problem = validateConsumptionLeg(meterId, segment, segmentStartDate,
                        change.getString("date"), previous, oldEnd);
                if (problem != null)
                    return unavailableConsumption(meterId, problem, startDate, endDate);
                // validateConsumptionLeg has already rejected drops beyond the 1e-7 tolerance, so
                // the max only clamps tiny negative rounding differences to zero.
                total += Math.max(0, oldEnd - previous);
                if (water) {
                    exactTotal = exactTotal.add(new BigDecimal(String.valueOf(change.get("oldEnd")))
                            .subtract(exactPrevious).max(BigDecimal.ZERO));
                    exactPrevious = new BigDecimal(String.valueOf(change.get("newStart")));
                }
                segment = change.getString("newSegment");
                segmentStartDate = change.getString("date");
                previous = change.getDouble("newStart");
            }
            // After all changes the walk must have arrived in the end reading's segment; otherwise
            // a meter change between them is missing.
            if (!segment.equals(endSegment))
                return unavailableConsumption(meterId,
                        "Zwischen den Ablesungen fehlt ein vollständig dokumentierter "
                                + "Zählerwechsel.", startDate, endDate);
            double currentEnd = end.getDouble("value");
            String currentProblem = validateConsumptionLeg(meterId, segment, segmentStartDate,
                    endDate, previous, currentEnd);
            if (currentProblem != null)
                return unavailableConsumption(meterId, currentProblem, startDate, endDate);
            total += Math.max(0, currentEnd - previous);
            Number result = total;
            // For water the exact BigDecimal sum replaces the double total in the result, clamped
            // at zero like the double legs.
            if (water) result = exactTotal.add(new BigDecimal(String.valueOf(end.get("value")))
                    .subtract(exactPrevious).max(BigDecimal.ZERO));

            // Sums of very large readings can overflow to infinity, which is reported instead of
            // returned as a value.
            if (Double.isInfinite(total) || Double.isNaN(total))
                return unavailableConsumption(meterId,
                        "Der Verbrauch ist nicht als gültige Zahl berechenbar.",
                        startDate, endDate);
            return new JSONObject()
                    .put("meterId", meterId).put("available", true)
                    .put("value", water ? result : total)
                    .put("unit", meter.getString("unit"))
                    .put("fromDate", startDate).put("toDate", endDate).put("reason", "");
        } catch (Exception e) {
            return unavailableConsumption(meterId, e.getMessage() == null
                    ? "Der Zeitraum konnte nicht ausgewertet werden." : e.getMessage(),
                    startDate, endDate);
        }
    }

    /**
     * Checks one leg inside one segment: the end may not be below the start beyond a 1e-7
     * tolerance for double noise, and each reading of that segment between the two dates inclusive
     * must not fall below its predecessor nor exceed the leg's end. Two readings of the segment on
     * one day are ambiguous. Returns a message, or null when the leg is consistent. Example: start
     * 100, readings 120 then 110, end 130 fails at 110.
     */
    private String validateConsumptionLeg(String meterId, String segment,
                                          String from, String to, double startValue,
                                          double endValue) throws Exception {
        if (endValue + 1e-7 < startValue)
            return "Im Zeitraum fällt der Zählerstand ohne passenden dokumentierten Wechsel.";
        ArrayList<JSONObject> readings = new ArrayList<>();
        JSONArray all = state.getJSONArray("readings");
        for (int i = 0; i < all.length(); i++) {
            JSONObject reading = all.getJSONObject(i);
            if (meterId.equals(reading.optString("meterId"))
                    && segment.equals(recordSegment(state, reading))
                    && reading.getString("date").compareTo(from) >= 0
                    && reading.getString("date").compareTo(to) <= 0)
                readings.add(reading);
        }
        readings.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        double previous = startValue;
        String lastDate = null;
        for (JSONObject reading : readings) {
            String date = reading.getString("date");
            if (date.equals(lastDate))
                return "Für einen Tag gibt es mehrere nicht eindeutig zugeordnete Ablesungen.";
            lastDate = date;
            double value = reading.getDouble("value");
            if (value + 1e-7 < previous || value > endValue + 1e-7)
                return "Im Zeitraum fällt der Zählerstand ohne passenden dokumentierten Wechsel.";
            previous = value;
        }
        return null;
    }

    /** Verbrauch zwischen den beiden jüngsten Ablesetagen des Zählers. */
    public synchronized JSONObject latestConsumption(String meterId) {
        // Finds the newest reading day and the next older distinct day. Example: history dated D3,
        // D3, D2 (newest first) gives D2 to D3; with only one distinct day the result is
        // unavailable.
        JSONArray history = readingHistory(meterId);
        String to = null;
        String from = null;
        for (int i = 0; i < history.length(); i++) {
            String date = history.optJSONObject(i).optString("date");
            if (to == null) to = date;
            else if (!date.equals(to)) {
                from = date;
                break;
            }
        }
        if (from == null)
            return unavailableConsumption(meterId,
                    "Für einen Verbrauch werden Ablesungen an zwei verschiedenen Tagen "
                            + "benötigt.", null, to);
        return consumptionBetween(meterId, from, to);
    }

    public synchronized String validateReading(String meterId, String date, double value) {
        // Checks a value against the current state without changing it and returns the problem
        // text or null.
        return validateReading(state, meterId, date, value);
    }

    private static String validateReading(JSONObject document, String meterId,
                                          String date, double value) {
        try {
            date(date);
            nonnegative(value, "Zählerstand");
            if (!meter(document, meterId).optBoolean("active", true))
                return "Dieser Zähler ist nicht mehr aktiv.";
            String segment = segment(document, meterId, date);
            JSONArray readings = document.optJSONArray("readings");
            JSONObject previous = null;
            JSONObject next = null;
            for (int i = 0; i < readings.length(); i++) {
                JSONObject reading = readings.optJSONObject(i);
                if (!meterId.equals(reading.optString("meterId"))
                        || !segment.equals(recordSegment(document, reading))) continue;
                int compare = reading.optString("date").compareTo(date);
                if (compare == 0 && "dateUncertain".equals(reading
                        .optString("quality")))
                    return "Für dieses Datum enthält Excel einen ungeklärten Altwert. "
                            + "Bitte zuerst das historische Datum klären.";
                // Uncertain readings are not used as neighbours, but one on the same date blocks
                // the entry above until its date is clarified.
                if ("dateUncertain".equals(reading.optString("quality"))) continue;
                if (compare < 0 && (previous == null || reading.optString("date")
                        .compareTo(previous.optString("date")) > 0)) previous = reading;
                if (compare > 0 && (next == null || reading.optString("date")
                        .compareTo(next.optString("date")) < 0)) next = reading;
            }
            if (previous != null && value + 1e-7 < previous.optDouble("value"))
                return "Der Stand liegt unter dem vorherigen Stand vom "
                        + previous.optString("date")
                        + ". Bei einem neuen Zähler zuerst den Zählerwechsel erfassen.";
            if (next != null && value - 1e-7 > next.optDouble("value"))
                return "Der Stand liegt über dem späteren Stand vom "
                        + next.optString("date") + ".";
            JSONArray changes = document.optJSONArray("meterChanges");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.optJSONObject(i);
                if (!meterId.equals(change.optString("meterId"))) continue;
                if (segment.equals(change.optString("newSegment"))
                        && !change.isNull("newStart") && change.has("newStart")
                        && value + 1e-7 < change.optDouble("newStart"))
                    return "Der Stand liegt unter dem Anfangsstand dieses Zählers.";
                if (segment.equals(change.optString("oldSegment"))
                        && !change.isNull("oldEnd") && change.has("oldEnd")
                        && value - 1e-7 > change.optDouble("oldEnd"))
                    return "Der Stand liegt über dem dokumentierten Endstand dieses Zählers.";
            }
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Random UUID text used for every generated record id and segment suffix.
     */
    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Appends one entry with the current instant, a kind, the before state (JSON null for new
     * records) and the after state, creating the audit array on first use.
     */
    private static void audit(JSONObject document, String kind, JSONObject before,
                              JSONObject after) throws Exception {
        JSONArray audit = document.optJSONArray("audit");
        if (audit == null) {
            audit = new JSONArray();
            document.put("audit", audit);
        }
        JSONObject entry = new JSONObject();
        entry.put("timestamp", Instant.now().toString());
        entry.put("kind", kind);
        entry.put("before", before == null ? JSONObject.NULL : copy(before));
        entry.put("after", copy(after));
        audit.put(entry);
    }

    /**
     * Inserts or replaces the reading identified by meter, date and segment. An unchanged value
     * without a note returns early, so no write and no audit entry follow. Values compare through
     * BigDecimal, so stored 12 and new 12.0 count as equal. A replacement keeps the record id,
     * stays at its index and marks the source as user input.
     */
    private static void putReading(JSONObject document, String meterId, String date,
                                   double value, String segment, String note) throws Exception {
        JSONArray readings = document.getJSONArray("readings");
        JSONObject old = null;
        int index = -1;
        for (int i = 0; i < readings.length(); i++) {
            JSONObject item = readings.getJSONObject(i);
            if (meterId.equals(item.optString("meterId"))
                    && date.equals(item.optString("date"))
                    && segment.equals(recordSegment(document, item))) {
                old = item;
                index = i;
                break;
            }
        }
        if (old != null
                && new BigDecimal(String.valueOf(old.get("value")))
                .compareTo(BigDecimal.valueOf(value)) == 0 && note == null)
            return;
        JSONObject reading = old == null ? new JSONObject() : copy(old);
        reading.put("id", old == null ? id() : old.getString("id"));
        reading.put("meterId", meterId);
        reading.put("date", date);
        reading.put("value", value);
        reading.put("segment", segment);
        // originalSource is set only once, so after several edits it still names the source from
        // before the first user edit.
        if (old != null && !old.isNull("source") && !reading.has("originalSource"))
            reading.put("originalSource", old.get("source"));
        reading.put("source", "Nutzereingabe");
        reading.put("updatedAt", Instant.now().toString());
        if (note != null) reading.put("note", note);
        if (index < 0) readings.put(reading);
        else readings.put(index, reading);
        audit(document, "reading", old, reading);
    }

    public synchronized void saveReadings(String date, JSONObject values) throws Exception {
        // values maps meter id to a raw value; null, JSON null and blank strings are skipped.
        // Every entry goes into one copy and one commit, so a single invalid value throws and
        // nothing from the call is saved.
        date(date);
        JSONObject updated = copy(state);
        boolean changed = false;
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String meterId = keys.next();
            Object raw = values.opt(meterId);
            if (raw == null || raw == JSONObject.NULL
                    || raw instanceof String && ((String) raw).trim().isEmpty()) continue;
            // Water readings are parsed with at most three decimals; after putReading the stored
            // double is replaced by the exact BigDecimal so the document keeps the decimal as
            // entered.
            BigDecimal water = "water".equals(meter(updated, meterId)
                    .optString("group")) ? waterValue(raw) : null;
            // Numbers are used directly and other text goes through parseDecimal; a negative such
            // as "-5" parses and is then refused by validateReading.
            double value = water != null ? water.doubleValue()
                    : (raw instanceof Number)
                    ? ((Number) raw).doubleValue() : parseDecimal(String.valueOf(raw));
            String problem = validateReading(updated, meterId, date, value);
            if (problem != null) throw new IllegalArgumentException(problem);
            putReading(updated, meterId, date, value, segment(updated, meterId, date), null);
            // putReading does not return the record, so it is found again by meter, date and
            // segment to swap in the exact water value.
            if (water != null) {
                JSONArray readings = updated.getJSONArray("readings");
                for (int i = 0; i < readings.length(); i++) {
                    JSONObject item = readings.getJSONObject(i);
                    if (meterId.equals(item.optString("meterId"))
                            && date.equals(item.optString("date"))
                            && segment(updated, meterId, date)
                            .equals(recordSegment(updated, item))) item.put("value", water);
                }
            }
            changed = true;
        }
        if (changed) commit(updated);
    }

    /**
     * Appends a new delivery every time, with no merging by date. Liters must be greater than 0
     * and the gross price not negative; supplier and note are trimmed and stored as empty text
     * when null.
     */
    private static void oil(JSONObject document, String date, double liters, double gross,
                            String supplier, String note) throws Exception {
        date(date);
        nonnegative(liters, "Liter");
        nonnegative(gross, "Gesamtpreis");
        if (liters <= 0)
            throw new IllegalArgumentException("Die Liefermenge muss größer als 0 sein.");
        JSONObject delivery = new JSONObject();
        delivery.put("id", id());
        delivery.put("date", date);
        delivery.put("liters", liters);
        delivery.put("gross", gross);
        delivery.put("supplier", supplier == null ? "" : supplier.trim());
        delivery.put("note", note == null ? "" : note.trim());
        delivery.put("source", "Nutzereingabe");
        delivery.put("updatedAt", Instant.now().toString());
        document.getJSONArray("oilDeliveries").put(delivery);
        audit(document, "oilDelivery", null, delivery);
    }

    /**
     * One tank reading per date: an existing one is replaced and keeps its id, while two or more
     * stored readings on that date are refused because it is unclear which to replace. The height
     * must lie between 0 and the configured tank height. Liters scale linearly: 60 cm in a 150 cm
     * tank of 3000 liters gives 60 / 150 * 3000 = 1200.
     */
    private static void tank(JSONObject document, String date, double height,
                             String note) throws Exception {
        date(date);
        nonnegative(height, "Füllhöhe");
        JSONObject config = document.getJSONObject("config");
        double tankHeight = config.getDouble("tankHeightCm");
        if (height > tankHeight)
            throw new IllegalArgumentException("Die Füllhöhe darf höchstens "
                    + number(tankHeight) + " cm betragen.");
        JSONArray tankReadings = document.getJSONArray("tankReadings");
        int duplicate = 0;
        for (int i = 0; i < tankReadings.length(); i++)
            if (date.equals(tankReadings.getJSONObject(i).optString("date"))) duplicate++;
        if (duplicate > 1)
            throw new IllegalArgumentException("Mehrere ursprüngliche Messungen tragen "
                    + "dieses Datum. Bitte zuerst die Zuordnung klären.");
        JSONObject old = null;
        int replaceIndex = -1;
        for (int i = 0; i < tankReadings.length(); i++) {
            JSONObject item = tankReadings.getJSONObject(i);
            if (date.equals(item.optString("date"))) {
                old = item;
                replaceIndex = i;
                break;
            }
        }
        JSONObject reading = old == null ? new JSONObject() : copy(old);
        reading.put("id", old == null ? id() : old.getString("id"));
        reading.put("date", date);
        reading.put("heightCm", height);
        reading.put("liters", height / tankHeight * config.getDouble("capacityLiters"));
        reading.put("note", note == null ? "" : note.trim());
        if (old != null && old.has("source") && !reading.has("originalSource"))
            reading.put("originalSource", old.get("source"));
        reading.put("source", "Nutzereingabe");
        reading.put("updatedAt", Instant.now().toString());
        if (replaceIndex < 0) tankReadings.put(reading);
        else tankReadings.put(replaceIndex, reading);
        audit(document, "tankReading", old, reading);
    }

    /**
     * Each save builds on a fresh copy of state, so a rejected entry leaves state unchanged.
     */
    public synchronized void saveOil(String date, double liters, double gross,
                                     String supplier, String note) throws Exception {
        JSONObject updated = copy(state);
        oil(updated, date, liters, gross, supplier, note);
        commit(updated);
    }

    public synchronized void saveTank(String date, double height, String note)
            throws Exception {
        JSONObject updated = copy(state);
        tank(updated, date, height, note);
        commit(updated);
    }

    public synchronized void saveOilAndTank(String date, Double liters, Double gross,
                                            String supplier, String note, Double height) throws Exception {
        date(date);
        if (liters == null != (gross == null))
            throw new IllegalArgumentException(
                    "Für eine Lieferung bitte Liter und Gesamtpreis angeben.");
        if (liters == null && height == null) return;
        JSONObject updated = copy(state);
        if (liters != null) oil(updated, date, liters, gross, supplier, note);
        if (height != null) tank(updated, date, height, note);
        commit(updated);
    }

    /**
     * Replaces the delivery with the given id in place, keeping its id and first source, and drops
     * any stored "net" and "vat" values. An unknown id throws after the loop without writing.
     */
    public synchronized void updateOil(String id, String date, double liters, double gross,
                                       String supplier, String note) throws Exception {
        date(date);
        nonnegative(liters, "Liter");
        nonnegative(gross, "Gesamtpreis");
        if (liters <= 0)
            throw new IllegalArgumentException("Die Liefermenge muss größer als 0 sein.");
        JSONObject updated = copy(state);
        JSONArray deliveries = updated.getJSONArray("oilDeliveries");
        for (int i = 0; i < deliveries.length(); i++) {
            JSONObject old = deliveries.getJSONObject(i);
            if (!id.equals(old.optString("id"))) continue;
            JSONObject item = copy(old);
            item.put("date", date);
            item.put("liters", liters);
            item.put("gross", gross);
            item.put("supplier", supplier == null ? "" : supplier);
            item.put("note", note == null ? "" : note);
            if (old.has("source") && !item.has("originalSource"))
                item.put("originalSource", old.get("source"));
            item.put("source", "Nutzereingabe");
            item.remove("net");
            item.remove("vat");
            item.put("updatedAt", Instant.now().toString());
            deliveries.put(i, item);
            audit(updated, "oilDelivery", old, item);
            commit(updated);
            return;
        }
        throw new IllegalArgumentException("Die Lieferung wurde nicht gefunden.");
    }

    public synchronized void addMeterChange(String meterId, String date, double oldEnd,
                                            double newStart, String newNumber) throws Exception {
        date(date);
        nonnegative(oldEnd, "Alter Endstand");
        nonnegative(newStart, "Neuer Anfangsstand");
        JSONObject updated = copy(state);
        JSONObject meter = meter(updated, meterId);
        // For water meters both values must fit three decimals; BigDecimal.valueOf uses the
        // double's shortest text, so 12.3456 gives "12.3456" and is refused.
        if ("water".equals(meter.optString("group"))) {
            waterValue(BigDecimal.valueOf(oldEnd).toPlainString());
            waterValue(BigDecimal.valueOf(newStart).toPlainString());
        }
        // Taken before the new change exists, so it is the segment the old end belongs to.
        String oldSegment = segment(updated, meterId, date);
        JSONArray changes = updated.getJSONArray("meterChanges");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            // The comparison includes equality, so a second change on the same day as an existing
            // one is refused too.
            if (meterId.equals(change.optString("meterId")) && !boundary(change).isEmpty()
                    && boundary(change).compareTo(date) >= 0)
                throw new IllegalArgumentException(
                        "Der neue Wechsel muss nach den bisherigen Zählerwechseln liegen.");
        }
        JSONArray existingReadings = updated.getJSONArray("readings");
        for (int i = 0; i < existingReadings.length(); i++) {
            JSONObject reading = existingReadings.getJSONObject(i);
            if (meterId.equals(reading.optString("meterId"))
                    && reading.optString("date").compareTo(date) > 0)
                throw new IllegalArgumentException("Für diesen Zähler gibt es spätere "
                        + "Ablesungen. Bitte deren Zuordnung vor einem rückwirkenden "
                        + "Wechsel klären.");
        }
        // The old end is checked like a reading on that date in the old segment, for example not
        // below the previous reading.
        String problem = validateReading(updated, meterId, date, oldEnd);
        if (problem != null) throw new IllegalArgumentException(problem);
        JSONObject change = new JSONObject();
        // A random suffix makes the new segment name distinct from every segment already in use.
        String newSegment = "change-" + id();
        change.put("id", id());
        change.put("meterId", meterId);
        change.put("date", date);
        change.put("oldEnd", oldEnd);
        change.put("newStart", newStart);
        change.put("oldSegment", oldSegment);
        change.put("newSegment", newSegment);
        // The old number is read here, before the meter's number is overwritten further down.
        change.put("oldNumber", meter.opt("number"));
        change.put("newNumber", newNumber == null ? "" : newNumber.trim());
        change.put("source", "Nutzereingabe");
        change.put("confirmed", true);
        // The old end reading carries the old segment explicitly, because once the change is
        // stored segment() assigns this date to the new segment.
        putReading(updated, meterId, date, oldEnd, oldSegment,
                "Endstand beim Zählerwechsel");
        changes.put(change);
        meter.put("currentSegment", newSegment);
        meter.put("number", newNumber == null ? "" : newNumber.trim());
        putReading(updated, meterId, date, newStart, newSegment,
                "Anfangsstand beim Zählerwechsel");
        audit(updated, "meterChange", null, change);
        commit(updated);
    }

    public synchronized void updateMeterInfo(String meterId, String label,
                                             String number, String register) throws Exception {
        JSONObject updated = copy(state);
        JSONObject meter = meter(updated, meterId);
        JSONObject old = copy(meter);
        if (label != null) {
            if (label.trim().isEmpty())
                throw new IllegalArgumentException("Bitte eine Zählerbezeichnung angeben.");
            meter.put("label", label.trim());
        }
        if (number != null) meter.put("number", number.trim());
        if (register != null) meter.put("register", register.trim());
        audit(updated, "meterInfo", old, meter);
        commit(updated);
    }

    /**
     * Parses a readings import file and checks it against the current state. It needs the expected
     * format tag and version 1, 1 to 10000 rows, and per row a strict date, a non-negative numeric
     * value, the meter's unit and the segment that state assigns to that date. A file made before
     * a later meter change therefore fails here, as do unknown meters and repeated meter and day
     * pairs.
     */
    private JSONArray importRows(String text) throws Exception {
        JSONObject document = HouseJson.object(text);
        if (!"strom-heizen-readings".equals(document.optString("format"))
                || !(document.opt("version") instanceof Number)
                || new BigDecimal(String.valueOf(document.opt("version")))
                .compareTo(BigDecimal.ONE) != 0)
            throw new IllegalArgumentException("Bitte eine Strom-&-Heizen-Importdatei "
                    + "auswählen. Excel, PDF und vollständige Sicherungen sind keine "
                    + "Importdateien.");
        JSONArray rows = document.getJSONArray("readings");
        if (rows.length() == 0 || rows.length() > 10000)
            throw new IllegalArgumentException(
                    "Die Datei muss 1 bis 10000 Zählerstände enthalten.");
        Set<String> duplicates = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String meterId = row.getString("meterId");
            String date = row.getString("date");
            date(date);
            numeric(row, "value");
            if (!meter(state, meterId).getString("unit")
                    .equals(row.getString("unit")))
                throw new IllegalArgumentException("Einheit stimmt nicht: " + meterId);
            if (!segment(state, meterId, date).equals(row.getString("segment")))
                throw new IllegalArgumentException(
                        "Zählerwechsel-Zuordnung stimmt nicht: " + meterId + " / " + date);
            if (!duplicates.add(meterId + "|" + date))
                throw new IllegalArgumentException(
                        "Doppelter Zähler/Tag innerhalb der Importdatei.");
        }
        return rows;
    }

    /**
     * Returns the stored reading matching the row's meter, date and segment, or null. An
     * uncertain-date reading for the same meter and date met during the scan aborts the import.
     */
    private JSONObject importExisting(JSONObject document, JSONObject row) throws Exception {
        JSONArray readings = document.getJSONArray("readings");
        for (int i = 0; i < readings.length(); i++) {
            JSONObject item = readings.getJSONObject(i);
            if (!row.getString("meterId").equals(item.optString("meterId"))
                    || !row.getString("date").equals(item.optString("date"))) continue;
            if ("dateUncertain".equals(item.optString("quality")))
                throw new IllegalArgumentException(
                        "Ungeklärtes historisches Datum: " + row.getString("date"));
            if (row.getString("segment").equals(recordSegment(document, item)))
                return item;
        }
        return null;
    }

    /**
     * Labels each row "new", "same" or "conflict" against state without changing anything; the
     * stored value and the meter label are added to every row.
     */
    public synchronized JSONArray previewImport(String text) throws Exception {
        JSONArray rows = importRows(text);
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = copy(rows.getJSONObject(i));
            JSONObject old = importExisting(state, row);
            row.put("label", meter(state, row.getString("meterId")).getString("label"));
            row.put("status", old == null ? "new"
                    : Double.compare(old.getDouble("value"), row.getDouble("value")) == 0
                    ? "same" : "conflict");
            row.put("oldValue", old == null ? JSONObject.NULL : old.get("value"));
            result.put(row);
        }
        return result;
    }

    /**
     * selected holds "meterId|date" keys of conflicts to overwrite. New rows are always applied,
     * rows equal to the stored value are skipped, and conflicts only when selected. Returns the
     * number of rows written.
     */
    public synchronized int applyImport(String text, Set<String> selected) throws Exception {
        requireWritable();
        JSONArray rows = importRows(text);
        JSONObject updated = copy(state);
        ArrayList<JSONObject> valid = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject old = importExisting(updated, row);
            String key = row.getString("meterId") + "|" + row.getString("date");
            if (old != null && (Double.compare(old.getDouble("value"),
                    row.getDouble("value")) == 0 || !selected.contains(key))) continue;
            // Water values from the file must also fit three decimals; the number's text form is
            // checked through BigDecimal.
            if ("water".equals(meter(updated, row.getString("meterId"))
                    .optString("group")))
                waterValue(new BigDecimal(String.valueOf(row.get("value"))).toPlainString());
            valid.add(row);
            putReading(updated, row.getString("meterId"), row.getString("date"),
                    row.getDouble("value"), row.getString("segment"),
                    "Dateiimport: " + row.optString("note", ""));
        }
        // Validation runs only after all rows are in place, so each value is compared with its
        // final neighbours, including other rows from the same file.
        for (JSONObject row : valid) {
            String problem = validateReading(updated, row.getString("meterId"),
                    row.getString("date"), row.getDouble("value"));
            if (problem != null)
                throw new IllegalArgumentException(row.getString("date") + ": " + problem);
        }
        if (!valid.isEmpty()) {
            validateDocument(updated);
            // The previous state goes to "before-import.json" first, which is overwritten on every
            // import.
            AtomicFile backup = new AtomicFile(new File(directory, "before-import.json"));
            write(backup, state);
            commit(updated);
        }
        return valid.size();
    }


    /** Prüft vollständige Hausdaten und entfernt private Stammfelder wie Lizenz- und
     * Zugangsdaten. */
    public static JSONObject validatedDocument(JSONObject source) throws Exception {
        // Works on a copy, so the caller's object is never altered; private keys are removed
        // before migration and validation, and any failure throws.
        if (source == null)
            throw new IllegalArgumentException("Die Hausdaten fehlen.");
        JSONObject document = copy(source);
        for (String field : PRIVATE_ROOT_FIELDS) document.remove(field);
        migrateEquipment(document);
        validateDocument(document);
        return document;
    }

    /**
     * Key that matches rows between two documents: PV months by date, opening balances by meter,
     * segment and normalized year, every other row by id. Empty text means the row has no key and
     * can only be matched by identical content.
     */
    private static String rowId(String section, JSONObject item) {
        if ("pvMonths".equals(section)) return item.optString("date");
        if ("openingBalances".equals(section))
            return item.optString("meterId") + "|" + item.optString("segment")
                    + "|" + HouseJson.numericIdentity(item.opt("year"));
        return item.has("id") && !item.isNull("id") ? item.optString("id") : "";
    }

    /**
     * Compares content through canonical text, so key order and number formatting do not matter.
     */
    private static boolean sameJson(Object a, Object b) {
        return canonical(a).equals(canonical(b));
    }

    /**
     * Order-independent text for comparison only: object keys are sorted, numbers go through
     * BigDecimal without trailing zeros so 1, 1.0 and 1.00 match, strings are quoted and arrays
     * keep their order. Numbers BigDecimal cannot parse fall through to String.valueOf.
     */
    private static String canonical(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); )
                keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys)
                result.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.opt(key))).append(',');
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder result = new StringBuilder("[");
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++)
                result.append(canonical(array.opt(i))).append(',');
            return result.append(']').toString();
        }
        if (value instanceof Number) {
            try {
                return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toString();
            } catch (Exception ignored) {
            }
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /**
     * Recursive overlay: incoming keys overwrite, nested objects merge, arrays merge by row key,
     * and keys present only in current stay. A null current starts from an empty object; nothing
     * is ever deleted.
     */
    private static JSONObject mergeObjects(JSONObject current, JSONObject incoming)
            throws Exception {
        JSONObject result = current == null ? new JSONObject() : copy(current);
        for (Iterator<String> keys = incoming.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object after = incoming.get(key);
            Object before = result.opt(key);
            if (after instanceof JSONObject && before instanceof JSONObject)
                after = mergeObjects((JSONObject) before, (JSONObject) after);
            else if (after instanceof JSONArray && before instanceof JSONArray)
                after = mergeArrays(key, (JSONArray) before, (JSONArray) after);
            result.put(key, after);
        }
        return result;
    }

    /**
     * Starts from a copy of current. A keyed incoming item merges into the row with the same key
     * or is appended; an unkeyed item is appended unless an identical item already exists.
     * Example: current [{id a, x 1}] and incoming [{id a, y 2}, {id b}] give [{id a, x 1, y 2},
     * {id b}].
     */
    private static JSONArray mergeArrays(String section, JSONArray current,
                                         JSONArray incoming) throws Exception {
        JSONArray result = (JSONArray) HouseJson.value(HouseJson.stringify(current));
        for (int i = 0; i < incoming.length(); i++) {
            Object item = incoming.get(i);
            String id = item instanceof JSONObject ? rowId(section, (JSONObject) item) : "";
            int found = -1;
            for (int row = 0; row < result.length(); row++) {
                Object target = result.get(row);
                boolean matches = !id.isEmpty() && target instanceof JSONObject
                        && id.equals(rowId(section, (JSONObject) target))
                        || id.isEmpty() && sameJson(target, item);
                if (matches) {
                    found = row;
                    break;
                }
            }
            if (found < 0) result.put(item);
            else if (!id.isEmpty())
                result.put(found, mergeObjects(result.getJSONObject(found),
                        (JSONObject) item));
        }
        return result;
    }

    private static JSONObject matchingRow(JSONArray rows, String section, String id)
            throws Exception {
        if (rows == null) return null;
        for (int row = 0; row < rows.length(); row++) {
            JSONObject item = rows.optJSONObject(row);
            if (item != null && id.equals(rowId(section, item))) return item;
        }
        return null;
    }

    /**
     * Yields one preview entry per incoming root section, except private keys and schemaVersion. A
     * section whose array items are all keyed objects gets one entry per row with key
     * "section|id"; everything else gets one entry with key "root|section". "same" means the merge
     * would change nothing. An empty array counts as a row section and so produces no entry at
     * all.
     */
    public synchronized JSONArray previewDocument(JSONObject source) throws Exception {
        JSONObject incoming = validatedDocument(source);
        JSONArray preview = new JSONArray();
        for (Iterator<String> sections = incoming.keys(); sections.hasNext(); ) {
            String section = sections.next();
            if (PRIVATE_ROOT_FIELDS.contains(section)
                    || "schemaVersion".equals(section)) continue;
            Object afterRaw = incoming.get(section);
            Object before = state.opt(section);
            JSONArray rows = afterRaw instanceof JSONArray ? (JSONArray) afterRaw : null;
            boolean rowSection = rows != null;
            for (int i = 0; rowSection && i < rows.length(); i++)
                rowSection = rows.opt(i) instanceof JSONObject
                        && !rowId(section, (JSONObject) rows.opt(i)).isEmpty();
            // For rows, "before" is the stored row and "after" the incoming row as sent; the
            // merged row is only used for the status.
            if (rowSection) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject after = rows.getJSONObject(i);
                    String id = rowId(section, after);
                    JSONObject beforeRow = matchingRow(state.optJSONArray(section),
                            section, id);
                    JSONObject merged = mergeObjects(beforeRow, after);
                    preview.put(new JSONObject()
                            .put("section", section).put("id", id).put("key", section + "|" + id)
                            .put("status", beforeRow == null ? "new"
                                    : sameJson(beforeRow, merged) ? "same" : "conflict")
                            .put("before", beforeRow == null ? JSONObject.NULL
                                    : copy(beforeRow)).put("after", copy(after)));
                }
            } else {
                // Whole sections show the incoming value as "after", but the status is decided on
                // the merged value, as applyDocument will write it.
                Object afterValue = afterRaw;
                if (afterRaw instanceof JSONObject && before instanceof JSONObject)
                    afterValue = mergeObjects((JSONObject) before, (JSONObject) afterRaw);
                else if (afterRaw instanceof JSONArray && before instanceof JSONArray)
                    afterValue = mergeArrays(section, (JSONArray) before,
                            (JSONArray) afterRaw);
                preview.put(new JSONObject().put("section", section).put("id", section)
                        .put("key", "root|" + section)
                        .put("status", before == null ? "new"
                                : sameJson(before, afterValue) ? "same" : "conflict")
                        .put("before", before == null ? JSONObject.NULL : before)
                        .put("after", afterRaw));
            }
        }
        return preview;
    }

    /**
     * Needs the token taken when the preview was shown, rebuilds the preview, and applies only
     * selected entries that are not "same" to a copy. Then it migrates, validates, archives the
     * current state and commits; the return value is the number of applied entries.
     */
    public synchronized int applyDocument(JSONObject source, Set<String> selected,
                                          String expectedSnapshot) throws Exception {
        requireWritable();
        // A differing token means state changed after the preview, so the user's selection might
        // refer to outdated rows.
        if (expectedSnapshot == null || !expectedSnapshot.equals(snapshotToken()))
            throw new IOException("Die Hausdaten haben sich seit der Vorschau "
                    + "geändert. Bitte den Import erneut öffnen.");
        JSONArray preview = previewDocument(validatedDocument(source));
        JSONObject updated = copy(state);
        int changes = 0;
        for (int i = 0; i < preview.length(); i++) {
            JSONObject item = preview.getJSONObject(i);
            String key = item.getString("key");
            if ("same".equals(item.getString("status")) || !selected.contains(key)) continue;
            String section = item.getString("section");
            Object after = item.get("after");
            if (key.startsWith("root|")) {
                Object before = updated.opt(section);
                updated.put(section, after instanceof JSONObject && before instanceof JSONObject
                        ? mergeObjects((JSONObject) before, (JSONObject) after)
                        : (after instanceof JSONArray && before instanceof JSONArray
                                ? mergeArrays(section, (JSONArray) before, (JSONArray) after)
                                : after));
            } else {
                JSONArray rows = updated.optJSONArray(section);
                if (rows == null) {
                    rows = new JSONArray();
                    updated.put(section, rows);
                }
                JSONObject replacement = mergeObjects(
                        matchingRow(rows, section, item.getString("id")),
                        (JSONObject) after);
                int replacedAt = -1;
                for (int row = 0; row < rows.length(); row++) {
                    JSONObject current = rows.optJSONObject(row);
                    if (current != null && item.getString("id")
                            .equals(rowId(section, current))) {
                        replacedAt = row;
                        break;
                    }
                }
                if (replacedAt < 0) rows.put(replacement);
                else rows.put(replacedAt, replacement);
            }
            // Each applied section other than "audit" gets its own audit entry; values that are
            // not objects are wrapped as {"value": ...}.
            if (!"audit".equals(section)) {
                Object before = item.opt("before");
                before = before == null || before == JSONObject.NULL ? null
                        : before instanceof JSONObject ? copy((JSONObject) before)
                        : new JSONObject().put("value", before);
                audit(updated, "houseDataImport:" + section, (JSONObject) before,
                        after instanceof JSONObject ? copy((JSONObject) after)
                                : new JSONObject().put("value", after));
            }
            changes++;
        }
        if (changes > 0) {
            migrateEquipment(updated);
            validateDocument(updated);
            // The archive is written before the summary audit entry and the commit, so a verified
            // copy of the prior state exists before anything changes.
            archiveReturn("Datenabgleich");
            audit(updated, "houseDataImport", null,
                    new JSONObject().put("selectedChanges", changes)
                            .put("snapshot", expectedSnapshot));
            commit(updated);
        }
        return changes;
    }

    /**
     * Writes the current state to a new file in "haus-backups", named with the reason, the instant
     * with ':' replaced by '-', and eight random characters so two archives in the same instant do
     * not collide. The file is read back and compared; any failure throws and aborts the caller
     * before its commit.
     */
    private void archiveReturn(String reason) throws Exception {
        File backupDirectory = new File(directory, "haus-backups");
        if (!backupDirectory.isDirectory() && !backupDirectory.mkdirs()) throw new IOException(
                "Die vollständige Rückwegsicherung konnte nicht angelegt werden. "
                        + "Übernahme abgebrochen.");
        String name = "Haus-vor-" + reason + "-" + Instant.now().toString()
                .replace(':', '-') + "-" + UUID.randomUUID().toString().substring(0, 8)
                + ".json";
        AtomicFile backup = new AtomicFile(new File(backupDirectory, name));
        write(backup, state);
        verify(backup, HouseJson.stringify(state));
    }

    /**
     * The serialized current state, as used for a full backup.
     */
    public synchronized String backupJson() {
        return HouseJson.stringify(state);
    }

    public synchronized void restoreBackup(String text) throws Exception {
        // Replaces the whole document with a validated backup; nothing is merged. A validation
        // error leaves all files untouched. The old state is kept twice: in the archive folder and
        // in "before-restore.json".
        requireWritable();
        JSONObject backup;
        try {
            backup = validatedDocument(HouseJson.object(text));
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Die Sicherung ist ungültig. Die vorhandenen Daten bleiben "
                            + "unverändert. " + e.getMessage(), e);
        }
        archiveReturn("Wiederherstellung");
        AtomicFile backupFile = new AtomicFile(new File(directory, "before-restore.json"));
        write(backupFile, state);
        commit(backup);
    }

    /**
     * Sichert vorhandene Hausdateien, prüft die Kopien und schreibt danach die geprüfte
     * Sicherung als neuen Stand.
     */
    public static HouseStore recoverFromBackup(Context context, String text) throws Exception {
        // For use when no store can be opened. The backup is validated first; then the main file
        // and any ".bak" are copied to "*.before-recovery" and compared with their sources. Any
        // failure aborts before the main file is touched. Only then is the backup written and a
        // new store built, which runs journal recovery and validation again.
        JSONObject backup;
        try {
            backup = validatedDocument(HouseJson.object(text));
        } catch (Exception e) {
            throw new IllegalArgumentException("Die Sicherung ist ungültig. Die vorhandenen "
                    + "Dateien bleiben unverändert. " + e.getMessage(), e);
        }

        File directory = context.getFilesDir();
        for (String name : new String[]{"house-energy.json", "house-energy.json.bak"}) {
            File current = new File(directory, name);
            if (!current.exists()) continue;
            AtomicFile protection = new AtomicFile(
                    new File(directory, name + ".before-recovery"));
            FileOutputStream output = null;
            try (InputStream source = new FileInputStream(current)) {
                output = protection.startWrite();
                byte[] buffer = new byte[8192];
                for (int read; (read = source.read(buffer)) != -1; )
                    output.write(buffer, 0, read);
                // The copy is synced to storage before finishWrite puts it in place.
                output.getFD().sync();
                protection.finishWrite(output);
                try (InputStream originalStream = new FileInputStream(current);
                     InputStream protectedStream = protection.openRead()) {
                    // Reads both files back so a copy that differs from its source stops the
                    // recovery.
                    if (!read(originalStream).equals(read(protectedStream)))
                        throw new IOException("Die ursprünglichen Dateien wurden nicht "
                                + "vollständig gesichert.");
                }
            } catch (Exception e) {
                if (output != null) protection.failWrite(output);
                throw new IOException("Die beschädigten Daten konnten nicht gesichert "
                        + "werden. Wiederherstellung abgebrochen.", e);
            }
        }

        write(new AtomicFile(new File(directory, "house-energy.json")), backup);
        return new HouseStore(context);
    }

    /**
     * Validates, then writes in this order: previous state to the protection file (verified), a
     * journal holding the SHA-256 of before and after (verified), the main file (verified), then
     * deletes the journal and sets state. After a crash in between, recoverJournal keeps the new
     * file if its hash matches and otherwise restores the protection copy. During construction the
     * protection and journal step is skipped.
     */
    private synchronized void commit(JSONObject document) throws Exception {
        requireWritable();
        validateDocument(document);
        String afterText = HouseJson.stringify(document);
        JSONObject before = state == null ? null : copy(state);
        File journal = new File(directory, "house-energy.journal.json");
        boolean journalled = false;
        try {
            if (before != null && !initializing) {
                AtomicFile protection = new AtomicFile(
                        new File(directory, "house-energy.protection.json"));
                write(protection, before);
                verify(protection, HouseJson.stringify(before));
                JSONObject record = new JSONObject()
                        .put("format", "HOUSE-COMMIT-1")
                        .put("beforeSha256", digest(HouseJson.stringify(before)))
                        .put("afterSha256", digest(afterText));
                AtomicFile journalFile = new AtomicFile(journal);
                // Set before the journal is written, so any failure from here on goes through the
                // rollback below.
                journalled = true;
                write(journalFile, record);
                verify(journalFile, HouseJson.stringify(record));
            }
            write(file, document);
            verify(file, afterText);
            // A journal that cannot be deleted counts as a failure, because on the next start it
            // would trigger recovery again.
            if (journalled && !journal.delete())
                throw new IOException("Das Speicherjournal konnte nicht abgeschlossen werden.");
            state = copy(document);
        } catch (Exception e) {
            // Before the journal step the main file has not been touched, so there is nothing to
            // roll back.
            if (!journalled)
                throw new IOException("Die Änderung wurde nicht übernommen. Der bisherige "
                        + "Stand bleibt erhalten.", e);
            // Rollback rewrites the previous document and removes the journal; if that also fails,
            // the store locks itself and the journal stays for the next start.
            try {
                write(file, before);
                verify(file, HouseJson.stringify(before));
                if (journal.exists() && !journal.delete())
                    throw new IOException("Journal nicht löschbar.");
            } catch (Exception rollback) {
                healthy = false;
                e.addSuppressed(rollback);
                throw new IOException("Speichern und Rücknahme konnten nicht sicher "
                        + "bestätigt werden. Alle weiteren Änderungen sind gesperrt.", e);
            }
            throw new IOException("Die Änderung wurde nicht übernommen. Der bisherige "
                    + "Stand bleibt erhalten.", e);
        }
    }

    /**
     * Reads the file back and requires exactly the expected text, catching writes that did not
     * land as intended.
     */
    private static void verify(AtomicFile target, String expected) throws Exception {
        try (InputStream stream = target.openRead()) {
            if (!expected.equals(read(stream)))
                throw new IOException("Die gespeicherten Daten stimmen nicht mit dem "
                        + "geprüften Stand überein.");
        }
    }

    /**
     * Runs only when a journal exists. If the main file's hash equals the recorded after hash, the
     * main write completed and the document only has to migrate and validate. Otherwise the
     * protection copy must match the recorded before hash, pass migration and validation, and is
     * written back and verified. Any problem marks the store unhealthy and throws, leaving all
     * files in place.
     */
    private void recoverJournal() throws Exception {
        File journal = new File(directory, "house-energy.journal.json");
        if (!journal.exists()) return;
        try {
            JSONObject record;
            try (InputStream stream = new AtomicFile(journal).openRead()) {
                record = HouseJson.object(read(stream));
            }
            if (!"HOUSE-COMMIT-1".equals(record.optString("format")))
                throw new IOException("Unbekanntes Speicherjournal.");
            String current = "";
            try (InputStream stream = file.openRead()) {
                current = read(stream);
            } catch (Exception ignored) {
                // Eine fehlende oder unlesbare Hauptdatei wird aus dem Vorzustand erneuert.
            }
            if (digest(current).equals(record.getString("afterSha256"))) {
                JSONObject after = HouseJson.object(current);
                migrateEquipment(after);
                validateDocument(after);
            } else {
                String beforeText;
                try (InputStream stream = new AtomicFile(
                        new File(directory, "house-energy.protection.json")).openRead()) {
                    beforeText = read(stream);
                }
                if (!digest(beforeText).equals(record.getString("beforeSha256")))
                    throw new IOException("Die Schutzsicherung ist beschädigt.");
                JSONObject before = HouseJson.object(beforeText);
                migrateEquipment(before);
                validateDocument(before);
                write(file, HouseJson.object(beforeText));
                verify(file, beforeText);
            }
            if (!journal.delete())
                throw new IOException(
                        "Das Wiederherstellungsjournal konnte nicht abgeschlossen werden.");
        } catch (Exception e) {
            healthy = false;
            throw new IOException("Eine unterbrochene Änderung konnte nicht sicher "
                    + "wiederhergestellt werden. Die Dateien bleiben für eine "
                    + "manuelle Sicherung erhalten.", e);
        }
    }

    /**
     * AtomicFile write: startWrite, UTF-8 bytes, fsync, then finishWrite to put the new file in
     * place; on any failure failWrite discards the partial file and the old one stays.
     */
    private static void write(AtomicFile target, JSONObject document) throws Exception {
        FileOutputStream out = null;
        try {
            out = target.startWrite();
            out.write(HouseJson.stringify(document).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
            target.finishWrite(out);
        } catch (Exception e) {
            if (out != null) target.failWrite(out);
            throw new IOException(
                    "Die Daten konnten nicht gespeichert werden. Der bisherige Stand "
                            + "bleibt erhalten.", e);
        }
    }

    /**
     * Requires a Number that is neither negative nor NaN or infinite. The BigDecimal test on the
     * text form catches negatives before the double checks.
     */
    private static double numeric(JSONObject o, String key) throws Exception {
        Object raw = o.get(key);
        if (!(raw instanceof Number))
            throw new IllegalArgumentException("Ungültiges Zahlenfeld: " + key);
        if (new BigDecimal(String.valueOf(raw)).signum() < 0)
            throw new IllegalArgumentException(key + " muss eine gültige Zahl ab 0 sein.");
        double value = ((Number) raw).doubleValue();
        nonnegative(value, key);
        return value;
    }

    /**
     * Requires a finite Number; unlike numeric, negative values pass.
     */
    private static double finiteNumeric(JSONObject o, String key) throws Exception {
        Object raw = o.get(key);
        if (!(raw instanceof Number))
            throw new IllegalArgumentException("Ungültiges Zahlenfeld: " + key);
        double value = ((Number) raw).doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException("Ungültige Zahl.");
        return value;
    }

    /**
     * The id must be a non-blank string not yet in the set. Readings, meter changes, deliveries
     * and tank readings share one set, so their ids are unique across all four sections.
     */
    private static void uniqueId(JSONObject o, Set<String> ids) throws Exception {
        requireString(o, "id");
        String id = o.getString("id");
        if (id.trim().isEmpty() || !ids.add(id))
            throw new IllegalArgumentException("Doppelte oder fehlende Datensatzkennung.");
    }

    /**
     * Checks the whole document and throws on the first problem: serialized size up to 32 MiB,
     * schema version 1, source cutoff and pending year, tank dimensions, meters, readings, meter
     * changes, oil deliveries, tank readings, PV months, opening balances, the warnings list and
     * the equipment.
     */
    private static void validateDocument(JSONObject document) throws Exception {
        if (HouseJson.stringify(document)
                .getBytes(StandardCharsets.UTF_8).length > 32 * 1024 * 1024)
            throw new IllegalArgumentException(
                    "Die Hausdaten dürfen höchstens 32 MB groß sein.");
        if (!(document.opt("schemaVersion") instanceof Number)
                || new BigDecimal(String.valueOf(document.opt("schemaVersion")))
                .compareTo(BigDecimal.ONE) != 0)
            throw new IllegalArgumentException(
                    "Diese Sicherungsversion wird nicht unterstützt.");
        JSONObject source = document.getJSONObject("source");
        if (source.has("cutoff") && !source.isNull("cutoff"))
            date(source.getString("cutoff"));
        // A pending year must be a whole number from 1 to 9999; the rint comparison rejects
        // fractions such as 2.5.
        if (source.has("pendingYear") && !source.isNull("pendingYear")) {
            Object raw = source.get("pendingYear");
            if (!(raw instanceof Number)
                    || ((Number) raw).doubleValue() != Math.rint(((Number) raw).doubleValue())
                    || ((Number) raw).intValue() < 1 || ((Number) raw).intValue() > 9999)
                throw new IllegalArgumentException(
                        "Die Auswertungsgrenze der Sicherung ist ungültig.");
        }
        JSONObject config = document.getJSONObject("config");
        // Tank capacity and height must be greater than 0, since tank() divides by the height;
        // dead liters may be 0.
        if (numeric(config, "capacityLiters") <= 0
                || numeric(config, "tankHeightCm") <= 0)
            throw new IllegalArgumentException("Die Tankmaße sind ungültig.");
        numeric(config, "deadLiters");

        JSONArray meters = document.getJSONArray("meters");
        if (meters.length() == 0)
            throw new IllegalArgumentException("Keine Zähler vorhanden.");
        Set<String> meterIds = new HashSet<>();
        Set<String> otherIds = new HashSet<>();
        Set<String> readingKeys = new HashSet<>();
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            uniqueId(meter, meterIds);
            requireString(meter, "group");
            requireString(meter, "label");
            requireString(meter, "unit");
            if (meter.has("active") && !(meter.get("active") instanceof Boolean))
                throw new IllegalArgumentException(
                        "Die Zähleraktivierung ist ungültig.");
            for (String field : new String[]{"number", "register", "currentSegment"}) {
                if (meter.has(field) && !meter.isNull(field))
                    requireString(meter, field);
            }
            // Only these groups are known; the appliance and battery groups match those used by
            // migrateEquipment.
            if (!Arrays.asList("pv", "electricity", "water", "workshop",
                    "heatpump", "splitac", "hotwaterhp", "battery")
                    .contains(meter.getString("group")))
                throw new IllegalArgumentException("Unbekannte Zählersparte.");
            if (meter.getString("label").trim().isEmpty()
                    || meter.getString("unit").trim().isEmpty())
                throw new IllegalArgumentException("Zählerangaben fehlen.");
        }

        JSONArray readings = document.getJSONArray("readings");
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);
            uniqueId(reading, otherIds);
            if (!meterIds.contains(reading.getString("meterId")))
                throw new IllegalArgumentException(
                        "Ablesung ohne passenden Zähler.");
            date(reading.getString("date"));
            numeric(reading, "value");
            // Readings with an uncertain date are left out of the duplicate check, so they can sit
            // next to a confirmed reading for the same meter, day and segment.
            if (!"dateUncertain".equals(reading.optString("quality"))
                    && !readingKeys.add(reading.getString("meterId") + "|"
                    + reading.getString("date") + "|"
                    + recordSegment(document, reading)))
                throw new IllegalArgumentException(
                        "Doppelte Ablesung für denselben Zähler und Tag.");
        }

        JSONArray changes = document.getJSONArray("meterChanges");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            uniqueId(change, otherIds);
            if (!meterIds.contains(change.getString("meterId")))
                throw new IllegalArgumentException(
                        "Zählerwechsel ohne passenden Zähler.");
            if (!change.isNull("date") && change.has("date"))
                date(change.getString("date"));
            if (!change.isNull("firstNewReadingDate")
                    && change.has("firstNewReadingDate"))
                date(change.getString("firstNewReadingDate"));
            if (change.has("oldEnd") && !change.isNull("oldEnd"))
                numeric(change, "oldEnd");
            if (change.has("newStart") && !change.isNull("newStart"))
                numeric(change, "newStart");
            change.getString("oldSegment");
            // A change without a new segment must list new meter ids instead.
            if (change.isNull("newSegment")) {
                if (!change.has("newMeterIds")) throw new IllegalArgumentException(
                        "Neuer Zählerabschnitt fehlt.");
            } else change.getString("newSegment");
        }

        JSONArray oil = document.getJSONArray("oilDeliveries");
        for (int i = 0; i < oil.length(); i++) {
            JSONObject delivery = oil.getJSONObject(i);
            uniqueId(delivery, otherIds);
            date(delivery.getString("date"));
            if (numeric(delivery, "liters") <= 0)
                throw new IllegalArgumentException("Ungültige Liefermenge.");
            numeric(delivery, "gross");
        }
        JSONArray tank = document.getJSONArray("tankReadings");
        for (int i = 0; i < tank.length(); i++) {
            JSONObject reading = tank.getJSONObject(i);
            uniqueId(reading, otherIds);
            date(reading.getString("date"));
            numeric(reading, "heightCm");
            numeric(reading, "liters");
        }
        JSONArray pv = document.getJSONArray("pvMonths");
        Set<String> pvKeys = new HashSet<>();
        for (int i = 0; i < pv.length(); i++) {
            JSONObject month = pv.getJSONObject(i);
            date(month.getString("date"));
            // PV months are keyed by the first seven characters of the date, yyyy-MM, so two
            // entries in the same month are rejected even on different days.
            if (!pvKeys.add(month.getString("date").substring(0, 7)))
                throw new IllegalArgumentException("Doppelter PV-Monat.");
            String[] numbers = {"production", "feedIn", "ownUse", "gridImport", "houseUse",
                    "feedRevenue", "saving", "ownRevenue", "advantage"};
            for (String key : numbers) finiteNumeric(month, key);
        }
        // The section is optional, but when present it must be an array of unique, known-meter
        // entries with a non-blank segment and a whole year from 1 to 9999.
        JSONArray opening = document.optJSONArray("openingBalances");
        if (document.has("openingBalances") && opening == null)
            throw new IllegalArgumentException("Anfangsstände müssen eine Liste sein.");
        if (opening != null) {
            Set<String> openingKeys = new HashSet<>();
            for (int i = 0; i < opening.length(); i++) {
                JSONObject item = opening.getJSONObject(i);
                if (!meterIds.contains(item.getString("meterId"))
                        || !openingKeys.add(rowId("openingBalances", item)))
                    throw new IllegalArgumentException(
                            "Ein Anfangsstand ist doppelt oder ohne passenden Zähler.");
                if (!item.has("segment") || item.getString("segment").trim().isEmpty())
                    throw new IllegalArgumentException(
                            "Der Anfangsstand benötigt einen Zählerabschnitt.");
                Object year = item.get("year");
                if (!(year instanceof Number) || ((Number) year).doubleValue()
                        != Math.rint(((Number) year).doubleValue())
                        || ((Number) year).intValue() < 1
                        || ((Number) year).intValue() > 9999)
                    throw new IllegalArgumentException("Das Jahr des Anfangsstands ist ungültig.");
                if (item.has("value") && !item.isNull("value")) numeric(item, "value");
            }
        }
        // Only checks that "warnings" exists as an array; its entries are not examined.
        document.getJSONArray("warnings");
        validateEquipment(document.getJSONObject("equipment"));
    }

    /**
     * Sums the PV fields and the oil deliveries whose dates start with "Y-" for year Y. When
     * "suspendPendingYear" is true or absent and Y equals the pending year, every value is
     * reported as null. "complete" needs all 12 months, "partial" 1 to 11, and ownUsePercent is
     * ownUse * 100 / production, for example 3000 of 6000 gives 50.
     */
    public synchronized JSONObject annualSummary(int year) {
        try {
            if (year < 1 || year > 9999)
                throw new IllegalArgumentException("Das Jahr ist ungültig.");
            JSONObject source = state.getJSONObject("source");
            String prefix = year + "-";
            JSONObject result = new JSONObject();
            String[] pvFields = {"production", "feedIn", "ownUse", "gridImport",
                    "houseUse", "feedRevenue", "saving", "ownRevenue", "advantage"};
            for (String field : pvFields) result.put(field, 0);
            result.put("year", year).put("oilLiters", 0)
                    .put("oilGross", 0).put("pvMonths", 0);
            JSONArray pv = state.getJSONArray("pvMonths");
            for (int i = 0; i < pv.length(); i++) {
                JSONObject month = pv.getJSONObject(i);
                if (!month.getString("date").startsWith(prefix)) continue;
                for (String field : pvFields)
                    result.put(field, result.getDouble(field) + month.getDouble(field));
                result.put("pvMonths", result.getInt("pvMonths") + 1);
            }
            int oilEntries = 0;
            JSONArray oil = state.getJSONArray("oilDeliveries");
            for (int i = 0; i < oil.length(); i++) {
                JSONObject delivery = oil.getJSONObject(i);
                if (!delivery.getString("date").startsWith(prefix)) continue;
                oilEntries++;
                result.put("oilLiters",
                        result.getDouble("oilLiters") + delivery.getDouble("liters"));
                result.put("oilGross",
                        result.getDouble("oilGross") + delivery.getDouble("gross"));
            }
            int monthCount = result.getInt("pvMonths");
            boolean suspended = source.optBoolean("suspendPendingYear", true)
                    && year == source.optInt("pendingYear", -1);
            boolean pvAvailable = monthCount > 0 && !suspended;
            boolean oilAvailable = oilEntries > 0 && !suspended;
            // validateDocument allows one entry per month, so monthCount is at most 12 and
            // missingPvMonths is never negative.
            result.put("pending", suspended || (!pvAvailable && !oilAvailable))
                    .put("suspended", suspended)
                    .put("complete", !suspended && monthCount == 12)
                    .put("partial", !suspended && monthCount > 0 && monthCount < 12)
                    .put("missingPvMonths", 12 - monthCount)
                    .put("pvAvailable", pvAvailable)
                    .put("oilAvailable", oilAvailable);
            // Sums are replaced by null rather than reported as 0 when no data for them is
            // available.
            if (!pvAvailable) for (String field : pvFields)
                result.put(field, JSONObject.NULL);
            if (!oilAvailable)
                result.put("oilLiters", JSONObject.NULL)
                        .put("oilGross", JSONObject.NULL);
            result.put("ownUsePercent", pvAvailable && result.getDouble("production") > 0
                    ? result.getDouble("ownUse") * 100 / result.getDouble("production")
                    : JSONObject.NULL);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * German number text without exponent or trailing zeros: 1234.50 gives "1234,5", 1.0E7 gives
     * "10000000".
     */
    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
                .replace('.', ',');
    }

    /**
     * Every cell is quoted, quotes are doubled, and line breaks and tabs become spaces. A cell
     * starting with =, +, - or @ after trimming gets a leading apostrophe so spreadsheet programs
     * show it as text instead of evaluating it.
     */
    private static String csv(String value) {
        if (value == null) value = "";
        String safe = value.trim();
        if (!safe.isEmpty() && "=+-@".indexOf(safe.charAt(0)) >= 0) value = "'" + value;
        return "\"" + value.replace("\r", " ").replace("\n", " ")
                .replace("\t", " ").replace("\"", "\"\"") + "\"";
    }

    /**
     * Cells are separated by semicolons and each row ends with CRLF.
     */
    private static void row(StringBuilder out, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) out.append(';');
            out.append(csv(cells[i]));
        }
        out.append("\r\n");
    }

    /**
     * Starts with a byte order mark so the UTF-8 text is recognized. Readings of all meters come
     * first, newest first, each with the meter number of its own segment, followed by oil
     * deliveries and tank readings in stored order.
     */
    public synchronized String csvExport() {
        StringBuilder out = new StringBuilder("\uFEFF");
        row(out, "Bereich", "Datum", "Zähler", "Zählernummer", "Register", "Wert",
                "Einheit", "Liter", "Gesamtpreis EUR", "Lieferant", "Hinweis", "Herkunft");
        JSONArray readings = readingHistory(null);
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            JSONObject meter = meter(state, reading.optString("meterId"));
            row(out, meter.optString("group"), reading.optString("date"),
                    meter.optString("label"),
                    numberForSegment(state, meter, recordSegment(state, reading)),
                    text(meter, "register"), number(reading.optDouble("value")),
                    meter.optString("unit"), "", "", "",
                    reading.optString("note", ""), String.valueOf(reading.opt("source")));
        }
        JSONArray oil = state.optJSONArray("oilDeliveries");
        for (int i = 0; i < oil.length(); i++) {
            JSONObject delivery = oil.optJSONObject(i);
            row(out, "Heizöl", delivery.optString("date"), "", "", "", "", "",
                    number(delivery.optDouble("liters")),
                    number(delivery.optDouble("gross")),
                    delivery.optString("supplier", ""),
                    delivery.optString("note", ""), String.valueOf(delivery.opt("source")));
        }
        JSONArray tank = state.optJSONArray("tankReadings");
        for (int i = 0; i < tank.length(); i++) {
            JSONObject reading = tank.optJSONObject(i);
            row(out, "Tankfüllstand", reading.optString("date"), "Tank", "", "",
                    number(reading.optDouble("heightCm")), "cm",
                    number(reading.optDouble("liters")), "", "",
                    reading.optString("note", ""), String.valueOf(reading.opt("source")));
        }
        return out.toString();
    }

}
