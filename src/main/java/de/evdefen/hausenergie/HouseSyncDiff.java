/*
 * Compares a local and a remote data set record by record and gives each record a status, using an
 * optional confirmed baseline for both sides. flatten turns each data set into a sorted map from a
 * stable key, "table/id" for listed tables or the top-level name otherwise, to a canonical JSON
 * string. compare then joins all keys and works out a status for each. Neither input is modified,
 * and the sorted key order makes the item list the same for the same inputs.
 */
package de.evdefen.hausenergie;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deterministic non-destructive local/remote domain-record comparison. */
public final class HouseSyncDiff {
    /**
     * Status strings stored in Item.status and counted by Result.count. They are compared with
     * equals, so passing another string simply counts zero.
     */
    public static final String NEW = "new", CHANGED = "changed", UNCHANGED = "unchanged",
            MISSING = "missing", CONFLICT = "conflict";
    /**
     * Top-level arrays that are split into single records. Any other key is compared as one whole
     * value.
     */
    private static final Set<String> TABLES = new HashSet<>(Arrays.asList("meters", "readings",
            "meterChanges", "openingBalances", "oilDeliveries", "tankReadings", "pvMonths"));

    /**
     * One compared key. The changed flags say whether that side differs from its baseline, or,
     * with no baseline, whether the side has the key at all.
     */
    public static final class Item {
        public final String key;
        public final String status;
        public final boolean localChanged;
        public final boolean remoteChanged;

        Item(String key, String status, boolean localChanged, boolean remoteChanged) {
            this.key = key;
            this.status = status;
            this.localChanged = localChanged;
            this.remoteChanged = remoteChanged;
        }
    }

    public static final class Result {
        public final List<Item> items;
        public final boolean hasBaseline;

        Result(List<Item> items, boolean hasBaseline) {
            this.items = Collections.unmodifiableList(items);
            this.hasBaseline = hasBaseline;
        }

        public int count(String status) {
            int result = 0;
            // A linear scan on each call; summary therefore makes five passes.
            for (Item item : items) if (status.equals(item.status)) result++;
            return result;
        }

        public String summary() {
            return "Neu: " + count(NEW) + " · Geändert: " + count(CHANGED)
                    + " · Unverändert: " + count(UNCHANGED) + "\nFehlt: " + count(MISSING)
                    + " · Konflikte: " + count(CONFLICT);
        }
    }

    private HouseSyncDiff() {}

    public static Result compare(JSONObject local, JSONObject remote,
            JSONObject base, JSONObject remoteBase) throws IOException {
        Map<String, String> localRecords = flatten(local);
        Map<String, String> remoteRecords = flatten(remote);
        Map<String, String> localBaseRecords = flatten(base);
        Map<String, String> remoteBaseRecords = flatten(remoteBase);
        // Both baselines are needed. If only one is given, the case without a baseline applies.
        boolean hasBaseline = base != null && remoteBase != null;
        Set<String> keys = new TreeSet<>();
        keys.addAll(localRecords.keySet());
        keys.addAll(remoteRecords.keySet());
        // Keys found only in the baselines are records that have been deleted since then. They are
        // only considered when both baselines are present.
        if (hasBaseline) {
            keys.addAll(localBaseRecords.keySet());
            keys.addAll(remoteBaseRecords.keySet());
        }

        List<Item> items = new ArrayList<>();
        for (String key : keys) {
            String localValue = localRecords.get(key), remoteValue = remoteRecords.get(key);
            String localBaseValue = localBaseRecords.get(key), remoteBaseValue = remoteBaseRecords.get(key);
            boolean localChanged = hasBaseline ? !Objects.equals(localValue, localBaseValue)
                    : localValue != null;
            boolean remoteChanged = hasBaseline ? !Objects.equals(remoteValue, remoteBaseValue)
                    : remoteValue != null;
            String status;
            if (!hasBaseline) {
                // Without a baseline, a key only on the remote side is NEW, a key only on the
                // local side is MISSING, and a key on both sides is UNCHANGED if equal and
                // CONFLICT otherwise. Both values cannot be null, because each key comes from one
                // of the two maps.
                status = localValue == null ? NEW : remoteValue == null ? MISSING
                        : Objects.equals(localValue, remoteValue) ? UNCHANGED : CONFLICT;
            } else if (!localChanged && !remoteChanged) {
                status = UNCHANGED;
            } else if ((localChanged && localValue == null)
                    || (remoteChanged && remoteValue == null)) {
                status = MISSING;
            } else if (localChanged && remoteChanged && !Objects.equals(localValue, remoteValue)) {
                status = CONFLICT;
            } else if ((localChanged && localBaseValue == null)
                    || (remoteChanged && remoteBaseValue == null)) {
                status = NEW;
            } else {
                status = CHANGED;
            }
            items.add(new Item(key, status, localChanged, remoteChanged));
        }
        return new Result(items, hasBaseline);
    }

    /** Keys each table record by its stable ID and throws on missing or duplicate IDs. */
    private static Map<String, String> flatten(JSONObject object) throws IOException {
        // A null object gives an empty map, so every key of the other side is compared against
        // nothing.
        Map<String, String> result = new TreeMap<>();
        if (object == null) return result;
        try {
            Iterator<String> tables = object.keys();
            while (tables.hasNext()) {
                String table = tables.next();
                Object value = object.get(table);
                // Keys outside TABLES, and listed tables whose value is not an array, are stored
                // under their bare name as one canonical value.
                if (!TABLES.contains(table) || !(value instanceof JSONArray)) {
                    result.put(table, canonical(value));
                    continue;
                }
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    String id = record.optString("id", "");
                    // The opening-balance key is built from meterId, segment and the year
                    // normalized by HouseJson.numericIdentity, and this replaces any "id". A
                    // missing meterId throws.
                    if ("openingBalances".equals(table)) {
                        id = record.getString("meterId") + "|"
                                + record.optString("segment", "") + "|"
                                + HouseJson.numericIdentity(record.get("year"));
                    }
                    // A pvMonths record is keyed by its "date" when one is present, and by its id
                    // otherwise.
                    if ("pvMonths".equals(table)) id = record.optString("date", id);
                    // A reading without an id falls back to meterId|date|segment. For example,
                    // meterId "m1", date "d" and no segment give "readings/m1|d|".
                    if (id.isEmpty() && "readings".equals(table)
                            && !record.optString("meterId").isEmpty()
                            && !record.optString("date").isEmpty()) {
                        id = record.optString("meterId") + "|"
                                + record.optString("date") + "|"
                                + record.optString("segment");
                    }
                    if (id.isEmpty()) {
                        throw new IOException("Ein Datensatz im Vergleich hat keine stabile ID: "
                                + table);
                    }
                    String key = table + "/" + id;
                    // A repeated key throws instead of letting the later record silently replace
                    // the earlier one.
                    if (result.put(key, canonical(record)) != null) {
                        throw new IOException("Doppelte ID im Vergleich: " + key);
                    }
                }
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            // Structure errors, such as a non-object array entry, are wrapped in a single
            // IOException.
            throw new IOException("Die Vergleichsdaten sind ungültig.", error);
        }
        return result;
    }

    /**
     * Produces one string per value so that equal JSON compares equal: object keys are sorted,
     * arrays keep their order, and null and JSONObject.NULL both become "null".
     */
    private static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return JSONObject.NULL.toString();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder("{");
            for (String key : keys) {
                if (builder.length() > 1) builder.append(',');
                builder.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) builder.append(',');
                builder.append(canonical(array.get(i)));
            }
            return builder.append(']').toString();
        }
        if (value instanceof Number) {
            // Numbers are normalized, so 2, 2.0 and 2.00 all become "2" and 1.50 becomes "1.5".
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        // Strings are quoted, so the string "2" stays different from the number 2.
        return value instanceof Boolean ? value.toString() : JSONObject.quote(value.toString());
    }
}
