/*
 * Turns the house data snapshot, read once in the constructor, into per-period figures for meters,
 * PV and heating oil. The constructor builds date-keyed indexes and the metric catalogue; query
 * then cuts the requested range into calendar buckets and runs calculate once per bucket and once
 * more for the whole range. Each result travels as a Value carrying availability, reason, quality
 * and source, and combine and join merge those texts. The result is serialized to JSON together
 * with summary statistics. Years listed as blocked suppress whole-year results, and a
 * meter-difference cache is shared across all calls on one instance.
 */
package de.evdefen.hausenergie;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Berechnet Kennzahlen für auswählbare Kalenderzeiträume aus den vorhandenen Rohwerten.
 *
 * <p>Grundlage ist der Snapshot aus {@code HouseStore.data()} mit den Arrays
 * {@code readings}, {@code meters}, {@code pvMonths}, {@code tankReadings}, {@code oilDeliveries}
 * sowie dem Container {@code source} (cutoff, pendingYear, oilJournal*).</p>
 *
 * <p>Zeiträume umfassen Kalendertage einschließlich Von und Bis. Wochen folgen der ISO-Woche,
 * Quartale dem Kalenderjahr, Halbjahre 1. Januar bis 30. Juni bzw. 1. Juli bis 31. Dezember.</p>
 */
public final class StatisticsEngine {

    /**
     * Allowed values for the grain argument of query; nextBoundary, key and label treat anything
     * outside the first five as a whole-year bucket.
     */
    private static final String[] GRAINS = {"day", "week", "month", "quarter", "halfyear", "year"};
    /**
     * German month abbreviations for month labels, indexed by month number minus one.
     */
    private static final String[] MONTHS = {"Jan", "Feb", "Mär", "Apr", "Mai", "Jun",
            "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
    /**
     * Result carrier. When available is false, number stays 0 and reason explains the gap; quality
     * and source describe where the number came from.
     */
    private static final class Value {
        boolean available;
        double number;
        String reason;
        String quality;
        String source;
        /**
         * Set by available() from the sign of the number and ANDed by combine; the ratio metrics
         * refuse inputs where it is false.
         */
        boolean nonnegative = true;
        /**
         * Set only by tankSnapshot, and written to the row only when not empty.
         */
        String observedAt = "";

        Value(boolean available, double number, String reason,
              String quality, String source) {
            this.available = available;
            this.number = number;
            this.reason = reason;
            this.quality = quality;
            this.source = source;
        }
    }
    private final HouseStore store;
    private final JSONObject snapshot;
    /**
     * Insertion order is the order in which metrics() lists the metrics; a repeated id replaces
     * the entry but keeps its original position.
     */
    private final LinkedHashMap<String, JSONObject> definitions = new LinkedHashMap<>();
    // Normalisierte Indexe, damit die Zeitraumaggregation nicht jeden Ablesetag gegen
    // die JSON-Objekte prüfen muss.
    private final Map<String, Set<String>> readingDates = new HashMap<>();
    /**
     * pvMonths rows keyed by year-month ("2023-04"), so monthly can check that each month has
     * exactly one row.
     */
    private final Map<String, List<JSONObject>> months = new HashMap<>();
    /**
     * Sorted by ISO date string, which sorts chronologically, so floorEntry and subMap give range
     * lookups.
     */
    private final TreeMap<String, List<JSONObject>> tanks = new TreeMap<>();
    private final TreeMap<String, List<JSONObject>> deliveries = new TreeMap<>();
    /**
     * Key is meterId|fromDate|toDate. Only results returned by the store are cached, not the early
     * exit for missing boundary readings.
     */
    private final Map<String, Value> meterCache = new HashMap<>();
    /**
     * Years that never yield a whole-year result; filled from source.pendingYear and
     * config.blockedYears.
     */
    private final Set<Integer> blockedYears = new HashSet<>();
    /**
     * Smallest date among readings of meters in group "battery". Once it is on or before a period
     * end, raw own-use figures are refused.
     */
    private String earliestBatteryReading;
    /**
     * Inclusive ISO-date bounds of the oil journal that covered() checks. Either one may stay
     * null, and then no range counts as covered.
     */
    private String journalFrom;
    private String journalThrough;

    /**
     * Reads store.data() once. Later changes in the store show up only through
     * store.consumptionBetween, not in the indexes built here.
     */
    public StatisticsEngine(HouseStore store) throws Exception {
        if (store == null) throw new IllegalArgumentException("Die Hausdaten fehlen.");
        this.store = store;
        this.snapshot = store.data();
        JSONArray readings = snapshot.optJSONArray("readings");
        // Dates are kept as raw strings without validation. measured only compares them for
        // equality with ISO dates it formats itself.
        if (readings != null) for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);
            String meterId = reading.optString("meterId"), day = reading.optString("date");
            if (!readingDates.containsKey(meterId)) readingDates.put(meterId, new HashSet<String>());
            readingDates.get(meterId).add(day);
        }
        JSONArray houseMeters = snapshot.optJSONArray("meters");
        if (houseMeters != null) for (int i = 0; i < houseMeters.length(); i++) {
            JSONObject meter = houseMeters.getJSONObject(i);
            // Readings of meters in other groups do not affect the battery check.
            if (!"battery".equals(meter.optString("group"))) continue;
            Set<String> dates = readingDates.get(meter.optString("id"));
            if (dates == null) continue;
            for (String date : dates) {
                if (earliestBatteryReading == null || date.compareTo(earliestBatteryReading) < 0) earliestBatteryReading = date;
            }
        }
        // Rows whose date is not a strict ISO date are dropped by index and never reach any
        // metric.
        index(snapshot.optJSONArray("pvMonths"), months, true);
        index(snapshot.optJSONArray("tankReadings"), tanks, false);
        index(snapshot.optJSONArray("oilDeliveries"), deliveries, false);
        JSONObject source = snapshot.optJSONObject("source");
        if (source != null) {
            String cutoff = source.optString("cutoff", "");
            // cutoff serves as journal end only until a valid oilJournalThrough below replaces it.
            if (validDate(cutoff)) journalThrough = cutoff;
            int pending = source.optInt("pendingYear", 0);
            // suspendPendingYear defaults to true, so a pending year is blocked unless that flag
            // is explicitly false.
            if (pending > 0 && source.optBoolean("suspendPendingYear", true)) blockedYears.add(pending);
            String oilFrom = source.optString("oilJournalFrom", "");
            if (validDate(oilFrom)) journalFrom = oilFrom;
            String oilThrough = source.optString("oilJournalThrough", "");
            if (validDate(oilThrough)) journalThrough = oilThrough;
        }
        // Ohne angegebenen Journalbeginn gilt die Abdeckung ab der ersten importierten
        // Lieferung (mit Quellangabe) bis zum Journalende als belegt.
        if (journalFrom == null && journalThrough != null) {
            for (Map.Entry<String, List<JSONObject>> entry : deliveries.entrySet()) {
                if (entry.getKey().compareTo(journalThrough) > 0) break;
                for (JSONObject oil : entry.getValue()) if (oil.opt("source") instanceof JSONObject) {
                    journalFrom = entry.getKey();
                    break;
                }
                if (journalFrom != null) break;
            }
        }
        // Extra blocked years from config are merged into the same set, and duplicates collapse.
        JSONObject config = snapshot.optJSONObject("config");
        JSONArray extraBlocked = config == null ? null : config.optJSONArray("blockedYears");
        if (extraBlocked != null) for (int i = 0; i < extraBlocked.length(); i++) blockedYears.add(extraBlocked.getInt(i));
        defineMetrics();
    }

    /**
     * Groups rows by their date, or by its first seven characters when monthKey is set. Several
     * rows on one key are kept together so callers can detect ambiguity.
     */
    private static void index(JSONArray rows, Map<String, List<JSONObject>> target,
                              boolean monthKey) throws Exception {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String key = row.optString("date");
            if (!validDate(key)) continue;
            if (monthKey) key = key.substring(0, 7);
            if (!target.containsKey(key)) target.put(key, new ArrayList<JSONObject>());
            target.get(key).add(row);
        }
    }

    /**
     * Definitions are plain JSON objects; query reads kind and unit back from them.
     */
    private void metric(String id, String label, String unit, String group, String kind)
            throws Exception {
        definitions.put(id, new JSONObject().put("id", id).put("label", label)
                .put("unit", unit).put("group", group).put("kind", kind));
    }

    /**
     * The order here sets the listing order: PV metrics, then one difference metric per meter in
     * snapshot order, then oil. A meter without an id makes getString throw and aborts
     * construction.
     */
    private void defineMetrics() throws Exception {
        metric("pv:production", "PV-Erzeugung", "kWh", "pv", "sum");
        metric("pv:feedIn", "Einspeisung gesamt", "kWh", "pv", "sum");
        metric("pv:ownUse", "PV-Eigenverbrauch", "kWh", "pv", "sum");
        metric("pv:gridImport", "Netzbezug gesamt", "kWh", "electricity", "sum");
        metric("pv:houseUse", "Hausverbrauch gesamt", "kWh", "electricity", "sum");
        metric("pv:feedRevenue", "Einspeisevergütung", "€", "pv", "sum");
        metric("pv:saving", "Stromkostenersparnis", "€", "pv", "sum");
        metric("pv:ownRevenue", "Eigenverbrauchsvergütung", "€", "pv", "sum");
        metric("pv:advantage", "PV-Vorteil gesamt", "€", "pv", "sum");
        metric("pv:specificYield", "Spezifischer PV-Ertrag", "kWh/kWp", "pv", "sum");
        metric("pv:expectedProduction", "PV-Sollertrag aus Excel", "kWh", "pv", "sum");
        metric("pv:selfConsumptionRate", "PV-Eigenverbrauchsquote", "%", "pv", "ratio");
        metric("pv:autarky", "Autarkiegrad", "%", "pv", "ratio");
        JSONArray meters = snapshot.optJSONArray("meters");
        if (meters != null) for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            String id = meter.getString("id");
            String label = meter.optString("label", id);
            if (!meter.optBoolean("active", true)) label += " (inaktiv)";
            // Every meter becomes a "sum" metric. Its unit decides later whether query reports a
            // per-day average.
            metric("meter:" + id, label + " · Zählerdifferenz",
                    meter.optString("unit", ""), meter.optString("group", "other"), "sum");
        }
        metric("oil:liters", "Heizöl: gelieferte Menge", "l", "oil", "sum");
        metric("oil:gross", "Heizöl: Lieferkosten brutto", "€", "oil", "sum");
        metric("oil:price", "Heizöl: gewichteter Literpreis", "€/l", "oil", "price");
        metric("oil:count", "Heizöl: Anzahl Lieferungen", "Lieferungen", "oil", "sum");
        metric("oil:consumption", "Heizöl: Verbrauch aus Tankständen", "l", "oil", "sum");
        metric("oil:tank", "Heizöl: zuletzt gemessener Tankinhalt", "l", "oil", "snapshot");
    }

    /**
     * Each definition is copied through a toString/parse round trip, so callers cannot alter the
     * engine's own definitions.
     */
    public JSONArray metrics() throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject metric : definitions.values()) result.put(new JSONObject(metric.toString()));
        return result;
    }

    /**
     * Validates all inputs before any computation: the metric id must be defined, from and to must
     * be strict ISO dates in order, the span may be at most 36,600 days and grain must be in
     * GRAINS. Buckets are aligned to calendar boundaries but clipped to from and to, so the first
     * and last rows can be partial periods.
     */
    public JSONObject query(String metricId, String from, String to, String grain) throws Exception {
        if (!definitions.containsKey(metricId)) throw new IllegalArgumentException("Diese Statistik ist nicht bekannt.");
        LocalDate start = parseDate(from), end = parseDate(to);
        if (end.isBefore(start)) throw new IllegalArgumentException("Das Enddatum liegt vor dem Anfangsdatum.");
        // The day count includes both end dates: from 2024-01-01 to 2024-01-01 counts as 1 day.
        if (ChronoUnit.DAYS.between(start, end) + 1 > 100L * 366L) {
            throw new IllegalArgumentException("Bitte einen Zeitraum von höchstens 36.600 Tagen wählen.");
        }
        if (!Arrays.asList(GRAINS).contains(grain)) throw new IllegalArgumentException("Die Zeitaufteilung ist ungültig.");
        String kind = definitions.get(metricId).getString("kind");
        JSONArray rows = new JSONArray();
        double sum = 0; double min = Double.POSITIVE_INFINITY; double max = Double.NEGATIVE_INFINITY; int complete = 0;
        LocalDate cursor = start;
        while (!cursor.isAfter(end)) {
            // Example with grain "month" and from 2023-02-15: nextBoundary gives 2023-03-01, so
            // the first row covers 2023-02-15 to 2023-02-28; the next cursor is 2023-03-01.
            LocalDate rangeEnd = nextBoundary(cursor, grain).minusDays(1);
            if (rangeEnd.isAfter(end)) rangeEnd = end;
            // A blocked bucket is never calculated, so no store calls or cache entries happen for
            // it.
            Value value = blocked(cursor, rangeEnd, grain) ? unavailable(blockedReason(cursor, rangeEnd), "Auswertung zurückgestellt") : calculate(metricId, cursor, rangeEnd);
            JSONObject row = serialize(value, cursor, rangeEnd).put("label", label(cursor, rangeEnd, grain))
                    .put("key", key(cursor, grain));
            rows.put(row);
            // Only available rows feed min, max and mean. Unavailable rows are counted in
            // totalCount but do not contribute a zero.
            if (value.available) { complete++; sum += value.number; min = Math.min(min, value.number); max = Math.max(max, value.number); }
            cursor = rangeEnd.plusDays(1);
        }
        // The total is recalculated over the whole range rather than summed from the rows. For
        // meters it needs readings on the day before from and on to, so it can be unavailable even
        // when the rows are not, and the reverse.
        Value total = blocked(start, end, grain) ? unavailable(blockedReason(start, end), "Auswertung zurückgestellt") : calculate(metricId, start, end);
        // "complete" is true only if every row and the total are available. The row sum is
        // reported only for kind "sum", never for ratio, price or snapshot metrics.
        boolean additive = "sum".equals(kind); boolean fullAvailability = complete == rows.length() && total.available;
        JSONObject stats = new JSONObject().put("availableCount", complete).put("totalCount", rows.length())
                .put("min", complete > 0 ? finiteOrNull(min) : JSONObject.NULL)
                .put("max", complete > 0 ? finiteOrNull(max) : JSONObject.NULL)
                .put("mean", complete > 0 ? finiteOrNull(sum / complete) : JSONObject.NULL)
                .put("sum", complete > 0 && additive ? finiteOrNull(sum) : JSONObject.NULL)
                .put("complete", fullAvailability);
        String unit = definitions.get(metricId).getString("unit");
        // A per-day average exists only for additive metrics in kWh or m³ and for oil:consumption.
        // kWh/kWp, € and litre delivery metrics get none.
        boolean perDay = additive && total.available && ("kWh".equals(unit) || "m³".equals(unit) || "oil:consumption".equals(metricId));
        // Example: a total of 310 kWh for 2024-01-01 to 2024-01-31 gives 310 / 31 = 10 kWh/Tag.
        stats.put("averagePerDay", perDay ? finiteOrNull(total.number / (ChronoUnit.DAYS.between(start, end) + 1)) : JSONObject.NULL)
             .put("averagePerDayUnit", perDay ? unit + "/Tag" : "");
        String pendingWarning = pendingWarning(start, end);
        return new JSONObject().put("metric", new JSONObject(definitions.get(metricId).toString()))
                .put("from", from).put("to", to).put("granularity", grain)
                .put("rows", rows).put("total", serialize(total, start, end)).put("summary", stats)
                .put("warning", pendingWarning)
                .put("note", "Kalendertage einschließlich Von und Bis. Zählerdifferenzen benötigen den "
                        + "Stand vom Vortag und vom Endtag; fehlende Werte bleiben offen.");
    }

    /**
     * Turns NaN and infinities, such as the starting values of min and max, into JSON null.
     */
    private static Object finiteOrNull(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? JSONObject.NULL : Double.valueOf(value);
    }

    /**
     * Throws IllegalArgumentException with a user-facing German message for anything validDate
     * rejects.
     */
    private static LocalDate parseDate(String v) {
        if (!validDate(v)) throw new IllegalArgumentException("Bitte ein gültiges Datum im Format JJJJ-MM-TT eingeben.");
        return LocalDate.parse(v);
    }
    /**
     * Requires the exact yyyy-MM-dd shape and a date that really exists: 2023-02-30 makes
     * LocalDate.parse throw and yields false. The round-trip comparison and the year check also
     * reject year 0000.
     */
    private static boolean validDate(String v) { try { return v != null && v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && LocalDate.parse(v).toString().equals(v) && LocalDate.parse(v).getYear() >= 1; } catch (Exception e) { return false; } }

    /**
     * Returns the first day of the next bucket, so the current bucket ends one day earlier. Used
     * with mid-period dates, it still snaps to calendar boundaries.
     */
    private static LocalDate nextBoundary(LocalDate date, String grain) {
        switch (grain) {
            case "day": return date.plusDays(1);
            // TemporalAdjusters.next is strictly after the date, so a Monday moves to the
            // following Monday and every week bucket ends on a Sunday.
            case "week": return date.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
            case "month": return date.withDayOfMonth(1).plusMonths(1);
            // Example 2023-05-10: ((5-1)/3)*3+1 = 4, so the quarter starts on 2023-04-01 and the
            // boundary is 2023-07-01.
            case "quarter": return LocalDate.of(date.getYear(), ((date.getMonthValue()-1)/3)*3+1, 1).plusMonths(3);
            case "halfyear": return LocalDate.of(date.getYear(), date.getMonthValue()<=6 ? 1 : 7, 1).plusMonths(6);
            default: return LocalDate.of(date.getYear()+1, 1, 1);
        }
    }
    private static String two(int v) { return v < 10 ? "0" + v : String.valueOf(v); }
    /**
     * Keys contain no calendar year, so they are unique only within one year and repeat in
     * multi-year queries. They are derived from the bucket's first day.
     */
    private static String key(LocalDate date, String grain) {
        switch (grain) {
            case "day": return two(date.getMonthValue())+"-"+two(date.getDayOfMonth());
            // Marks ISO weeks that belong to a neighbouring week-based year: 2021-01-01 gives
            // "W53:previous" and 2024-12-30 gives "W01:next".
            case "week": int weekYear = date.get(IsoFields.WEEK_BASED_YEAR); return "W"+two(date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))+(weekYear < date.getYear() ? ":previous" : weekYear > date.getYear() ? ":next" : "");
            case "month": return two(date.getMonthValue());
            case "quarter": return "Q"+((date.getMonthValue()-1)/3+1);
            case "halfyear": return date.getMonthValue()<=6 ? "H1" : "H2";
            default: return "Y";
        }
    }
    /**
     * Human-readable bucket name derived from the bucket's first day. Week labels use the ISO
     * week-based year, which can differ from the calendar year.
     */
    private static String label(LocalDate date, LocalDate end, String grain) {
        switch (grain) {
            case "day": return two(date.getDayOfMonth())+"."+two(date.getMonthValue())+"."+date.getYear();
            case "week": return "KW "+two(date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))+" / "+date.get(IsoFields.WEEK_BASED_YEAR);
            case "month": return MONTHS[date.getMonthValue()-1]+" "+date.getYear();
            case "quarter": return "Quartal "+((date.getMonthValue()-1)/3+1)+" / "+date.getYear();
            case "halfyear": return (date.getMonthValue()<=6 ? "1." : "2.")+" Halbjahr "+date.getYear();
            default: return String.valueOf(date.getYear());
        }
    }

    /**
     * Blocks a range in two cases: its grain is "year" and it overlaps a blocked year even partly,
     * or, for any grain, it spans a blocked year from 1 January to 31 December. So a month inside
     * a blocked year is still computed, but the year bucket and any total over the full year are
     * not.
     */
    private boolean blocked(LocalDate start, LocalDate end, String grain) {
        for (int year : blockedYears) {
            LocalDate yearStart = LocalDate.of(year,1,1), yearEnd = LocalDate.of(year,12,31);
            // Example with 2024 blocked and grain "month": the row 2024-03-01..2024-03-31 is
            // calculated, while a total from 2023-06-01 to 2025-01-31 is blocked.
            if (("year".equals(grain) && !end.isBefore(yearStart) && !start.isAfter(yearEnd))
                    || (!start.isAfter(yearStart) && !end.isBefore(yearEnd))) return true;
        }
        return false;
    }
    /**
     * Walks a TreeSet so that, when several blocked years fall in the range, the smallest is named
     * every time regardless of HashSet order.
     */
    private String blockedReason(LocalDate start, LocalDate end) {
        for (int year : new TreeSet<>(blockedYears)) if (start.getYear() <= year && end.getYear() >= year)
            return "Das Jahr " + year + " ist noch unvollständig und von Jahresauswertungen ausgeschlossen.";
        return "Die Jahresauswertung ist zurückgestellt.";
    }
    /**
     * Returns an empty string when no blocked year lies in the range's calendar years; query and
     * serialize treat empty as "no warning".
     */
    private String pendingWarning(LocalDate start, LocalDate end) {
        for (int year : new TreeSet<>(blockedYears)) if (start.getYear() <= year && end.getYear() >= year)
            return "Daten für " + year + " sind noch unvollständig. Teilzeiträume zeigen nur belegte Werte; das Gesamtjahr bleibt ausgeschlossen.";
        return "";
    }

    /**
     * Non-finite numbers are turned into an unavailable Value instead of reaching the JSON output.
     */
    private static Value available(double number, String quality, String source) {
        if (Double.isInfinite(number) || Double.isNaN(number)) return unavailable("Der Wert ist nicht als gültige Zahl berechenbar.", source);
        Value value = new Value(true, number, "", quality, source);
        value.nonnegative = number >= 0d; return value;
    }
    /**
     * Uses the fixed quality text "Keine ausreichenden Daten" for every unavailable value.
     */
    private static Value unavailable(String reason, String source) { return new Value(false, 0d, reason, "Keine ausreichenden Daten", source); }

    /**
     * Writes JSON null as the value of unavailable results, so callers must check "available"
     * rather than reading 0.
     */
    private JSONObject serialize(Value value, LocalDate start, LocalDate end) throws Exception {
        String warning = pendingWarning(start, end);
        String reason = value.reason;
        // The pending-year warning is appended only to available values; unavailable ones already
        // carry their own reason.
        if (value.available && !warning.isEmpty()) reason = join(reason, warning);
        JSONObject row = new JSONObject().put("from", start.toString()).put("to", end.toString()).put("available", value.available)
                .put("value", value.available ? value.number : JSONObject.NULL).put("reason", reason)
                .put("quality", value.quality).put("source", value.source);
        if (!value.observedAt.isEmpty()) row.put("observedAt", value.observedAt);
        return row;
    }
    /**
     * Joins two texts with " · " and skips empty or null parts and exact duplicates: join("A",
     * "A") is "A" and join("", "B") is "B".
     */
    private static String join(String first, String second) {
        if (first == null || first.isEmpty()) return second == null ? "" : second;
        if (second == null || second.isEmpty() || first.equals(second)) return first;
        return first + " · " + second;
    }

    /**
     * Dispatches on the id prefix and strips it before passing the remainder on.
     */
    private Value calculate(String id, LocalDate start, LocalDate end) throws Exception {
        if (id.startsWith("meter:")) return measured(id.substring(6), start, end);
        if (id.startsWith("pv:")) return pv(id.substring(3), start, end);
        if (id.startsWith("oil:")) return oil(id.substring(4), start, end);
        return unavailable("Diese Auswertung ist nicht bekannt.", "");
    }

    /**
     * Requires a reading exactly on the day before the period and one on its last day, so the
     * difference covers every day of the period.
     */
    private Value measured(String meterId, LocalDate start, LocalDate end) throws Exception {
        // Example: the period 2024-03-01..2024-03-31 needs readings dated 2024-02-29 and
        // 2024-03-31.
        String fromDate = start.minusDays(1).toString(), toDate = end.toString();
        Set<String> days = readingDates.get(meterId);
        // Checking the local index first avoids calling the store when a boundary reading is known
        // to be missing.
        if (days == null || !days.contains(fromDate) || !days.contains(toDate)) {
            return unavailable("Für diesen Kalenderzeitraum fehlt eine exakte Grenzablesung ("
                    + fromDate + " und " + toDate + ").", "Zählerablesungen");
        }
        String cacheKey = meterId + "|" + fromDate + "|" + toDate;
        Value cached = meterCache.get(cacheKey);
        if (cached != null) return cached;
        // The store's answer is accepted only when it reports exactly the requested dates. A
        // difference measured between other readings is refused rather than prorated.
        JSONObject result = store.consumptionBetween(meterId, fromDate, toDate);
        Value value;
        if (!result.optBoolean("available", false)) {
            value = unavailable(result.optString("reason", "Die Zählerdifferenz ist nicht eindeutig."), "Zählerablesungen");
        } else if (fromDate.equals(result.optString("fromDate")) && toDate.equals(result.optString("toDate"))) {
            value = available(result.getDouble("value"), "Aus exakten Ablesungen berechnet", "Zählerablesungen");
        } else {
            value = unavailable("Die vorhandenen Ablesungen stimmen nicht mit den Kalendergrenzen überein.", "Zählerablesungen");
        }
        // Cache begrenzen: ab mehr als 4096 Einträgen wird er vollständig geleert.
        if (meterCache.size() > 4096) meterCache.clear();
        meterCache.put(cacheKey, value); return value;
    }

    /**
     * Adds or subtracts two values. The first unavailable operand is returned as it is, so its
     * reason is the one passed on.
     */
    private Value combine(Value first, Value second, boolean subtract) {
        if (!first.available) return first;
        if (!second.available) return second;
        double result = subtract ? first.number - second.number : first.number + second.number;
        // Results below -1e-7 count as inconsistent data. Smaller negatives, which are rounding
        // noise, are clamped to 0 in the next step.
        if (result < -0.0000001d) return unavailable("Die verknüpften Messwerte ergeben einen negativen Verbrauch; "
                + "bitte die Zuordnung prüfen.", join(first.source, second.source));
        Value value = available(Math.max(0d, result), join(first.quality, second.quality),
                join(first.source, second.source));
        value.reason = join(first.reason, second.reason);
        // Overrides the sign flag that available() derived from the clamped result, so a negative
        // input marks the combined value as well.
        value.nonnegative = first.nonnegative && second.nonnegative;
        return value;
    }
    /**
     * Ratios are built from the period's summed energies, so the total row is not the mean of the
     * row percentages. Non-ratio metrics prefer complete Excel monthly values and fall back to
     * meter differences only for production, feed-in, grid import, own use and house use.
     */
    private Value pv(String metric, LocalDate start, LocalDate end) throws Exception {
        boolean ratio = "selfConsumptionRate".equals(metric)||"autarky".equals(metric);
        if (ratio) {
            // selfConsumptionRate is ownUse / production and autarky is ownUse / houseUse, each
            // times 100.
            Value numerator=pv("ownUse",start,end); Value denominator=pv("selfConsumptionRate".equals(metric)?"production":"houseUse",start,end);
            if(!numerator.available)return numerator; if(!denominator.available)return denominator;
            // Example: ownUse 300 kWh and production 1200 kWh give 25 %. A denominator of 0 or a
            // numerator above the denominator yields no percentage at all.
            if(!numerator.nonnegative||!denominator.nonnegative||denominator.number<=0||numerator.number>denominator.number+.0000001)
                return unavailable("Für eine belastbare Quote müssen die Ausgangswerte widerspruchsfrei sein und der Bezugswert größer als 0.",join(numerator.source,denominator.source));
            Value value=available(numerator.number/denominator.number*100d,"Aus den summierten Energiemengen berechnet",join(numerator.source,denominator.source)); value.reason=join(numerator.reason,denominator.reason); return value;
        }
        Value monthlyOnly = unavailable("Diese Kennzahl liegt nur als vollständiger Excel-Monatswert vor. Tages- oder Wochenwerte werden daraus nicht geschätzt.", "Excel-Monatswerte");
        // True when the range starts on the first of a month and ends on the last day of a month,
        // possibly a later one. 2023-01-01..2023-03-31 qualifies; 2023-01-01..2023-03-30 does not.
        boolean full = start.getDayOfMonth() == 1 && end.equals(end.withDayOfMonth(end.lengthOfMonth()));
        Value monthly = full ? monthly(metric, start, end) : null;
        // A usable Excel monthly value takes precedence over any meter difference.
        if (monthly != null && monthly.available) return monthly;
        Value value; switch (metric) {
            case "production": value=measured("pv_total",start,end); break;
            case "feedIn": value=combine(measured("feed_281",start,end),measured("feed_282",start,end),false); break;
            case "gridImport": value=combine(measured("grid_181",start,end),measured("grid_182",start,end),false); break;
            case "ownUse": value=pvRaw("ownUse",start,end); break;
            case "houseUse": value=combine(pvRaw("gridImport",start,end),pvRaw("ownUse",start,end),false); break;
            // Money, yield and expected-production metrics have no meter fallback. Outside whole
            // months they are never estimated, and inside them the monthly failure reason is
            // returned.
            default: return monthly == null ? monthlyOnly : monthly;
        }
        // When both sources fail, the monthly and meter reasons are combined so the row shows why
        // each one was rejected.
        if(value.available)return value; return monthly != null ? unavailable(join(monthly.reason,value.reason),join(monthly.source,value.source)) : value;
    }
    /**
     * True when the configured battery is enabled or any battery meter reading is dated on or
     * before end. Earlier periods can still use raw meter differences.
     */
    private boolean batteryBalanceRequired(LocalDate end) {
        JSONObject equipment=snapshot.optJSONObject("equipment"); JSONObject battery=equipment==null?null:equipment.optJSONObject("battery");
        return(battery!=null&&battery.optBoolean("enabled",false))||earliestBatteryReading!=null&&earliestBatteryReading.compareTo(end.toString())<=0;
    }
    /**
     * Raw meter-based figures with no monthly values involved. Own use is derived as production
     * minus feed-in, which ignores battery flows; for that reason it is refused once a battery is
     * in play.
     */
    private Value pvRaw(String metric,LocalDate start,LocalDate end)throws Exception{
        if(("ownUse".equals(metric)||"houseUse".equals(metric))&&batteryBalanceRequired(end))return unavailable("Mit Speicher erfordert diese Kennzahl eine vollständige Energiebilanz; reine Zählerdifferenzen reichen nicht aus.","Zählerablesungen und Speicheranlage");
        switch (metric) {
            case "production": return measured("pv_total",start,end);
            case "feedIn": return combine(measured("feed_281",start,end),measured("feed_282",start,end),false);
            case "gridImport": return combine(measured("grid_181",start,end),measured("grid_182",start,end),false);
            // A feed-in higher than production beyond the tolerance makes the own-use value
            // unavailable through combine.
            case "ownUse": return combine(pvRaw("production",start,end),pvRaw("feedIn",start,end),true);
            default: return unavailable("Die Rohdatenzuordnung fehlt.","Zählerablesungen");
        }
    }

    /**
     * Sums one Excel row per calendar month from start to end. Any missing, duplicated, misdated
     * or non-numeric month makes the whole range unavailable rather than partly summed.
     */
    private Value monthly(String metric, LocalDate start, LocalDate end) throws Exception {
        // The cursor stays on day 1 because plusMonths from the first of a month keeps the day. A
        // row counts only if its date is that month's last day and the metric field is a JSON
        // number. Negative values or a non-empty quality field flag the result without changing
        // it.
        double total=0d; boolean issue=false,nonnegative=true; for(LocalDate cursor=start;!cursor.isAfter(end);cursor=cursor.plusMonths(1)){String key=cursor.toString().substring(0,7);List<JSONObject>rows=months.get(key);if(rows==null||rows.size()!=1)return unavailable(rows==null?"Für "+key+" fehlt ein Excel-Monatswert.":"Für "+key+" sind mehrere Monatswerte vorhanden.","Excel-Monatswerte");JSONObject row=rows.get(0);if(!parseDate(row.getString("date")).equals(cursor.withDayOfMonth(cursor.lengthOfMonth()))||row.isNull(metric)||!(row.opt(metric) instanceof Number))return unavailable("Der vollständige Monatswert für "+key+" fehlt.","Excel-Monatswerte");double value=row.getDouble(metric);if(Double.isNaN(value)||Double.isInfinite(value))return unavailable("Ein Excel-Monatswert ist ungültig.","Excel-Monatswerte");total+=value;nonnegative&=value>=0d;issue|=value<0d||!row.optString("quality","").isEmpty();}
        // Example: rows dated 2023-01-31, 2023-02-28 and 2023-03-31 are summed as they are for the
        // range 2023-01-01..2023-03-31.
        Value value=available(total,issue?"Excel-Original mit Auffälligkeit":"Historischer Excel-Monatswert","Excel-Monatswerte, unverändert übernommen");value.nonnegative=nonnegative;if(issue)value.reason="Mindestens ein historischer Monatsdatensatz ist auffällig. Die Originalwerte wurden unverändert übernommen.";return value;
    }

    /**
     * ISO date strings compare in chronological order, so a plain string comparison checks that
     * the range lies inside the journal bounds inclusively.
     */
    private boolean covered(LocalDate start,LocalDate end){return journalFrom!=null&&journalThrough!=null&&start.toString().compareTo(journalFrom)>=0&&end.toString().compareTo(journalThrough)<=0;}
    /**
     * Delivery metrics scan deliveries from start to end inclusive. A single delivery with an
     * uncertain date or a non-positive or non-numeric quantity voids the whole result.
     */
    private Value oil(String metric, LocalDate start, LocalDate end) throws Exception {
        if ("tank".equals(metric)) return tankSnapshot(start,end);
        if ("consumption".equals(metric)) return tankConsumption(start,end);
        double liters=0,gross=0,count=0; boolean missingGross=false;
        // count is a double only so it can become the Value number for oil:count.
        for(List<JSONObject>rows:deliveries.subMap(start.toString(),true,end.toString(),true).values())for(JSONObject row:rows){if("dateUncertain".equals(row.optString("quality")))return unavailable("Eine Öllieferung hat ein ungeklärtes Datum.","Erfasstes Lieferjournal");if(!(row.opt("liters") instanceof Number)||row.getDouble("liters")<=0)return unavailable("Eine Liefermenge ist unvollständig oder ungültig.","Erfasstes Lieferjournal");liters+=row.getDouble("liters");count++;if(row.opt("gross") instanceof Number)gross+=row.getDouble("gross");else missingGross=true;}
        // With no deliveries found, a result exists only inside the confirmed journal span, where
        // it means a real zero. Outside it, absence is not treated as zero.
        boolean fullyCovered=covered(start,end); if(count==0&&!fullyCovered)return unavailable("Für diesen Zeitraum ist keine vollständige Abdeckung des Lieferjournals belegt. Fehlende Einträge sind keine bestätigte Nullmenge.","Erfasstes Lieferjournal");
        // The price is weighted by quantity. Example: 1000 l for 900 € and 2000 l for 1900 € give
        // 2800 / 3000 ≈ 0.933 €/l. A missing gross amount blocks only gross and price, not liters
        // or count.
        if(("gross".equals(metric)||"price".equals(metric))&&missingGross)return unavailable("Für mindestens eine Lieferung fehlt der Bruttopreis.","Erfasstes Lieferjournal"); double result; switch(metric){case "liters":result=liters;break;case "gross":result=gross;break;case "count":result=count;break;case "price":if(liters<=0)return unavailable("Ohne dokumentierte Lieferung lässt sich kein Literpreis berechnen.","Erfasstes Lieferjournal");result=gross/liters;break;default:return unavailable("Die Heizöl-Kennzahl ist unbekannt.","Erfasstes Lieferjournal");}
        // Values outside the confirmed journal span stay available but carry a different quality
        // and reason, so callers can tell them apart.
        Value value=available(result,fullyCovered?"Dokumentierte Lieferungen":"Nur vorhandene Lieferungen; Zeitraum nicht vollständig bestätigt","Erfasstes Lieferjournal"); value.reason=fullyCovered?"Aus den erfassten Lieferungen; die Vollständigkeit des Journals ist nicht unabhängig bestätigt.":"Nur die tatsächlich erfassten Lieferungen sind enthalten; weitere fehlende Lieferungen sind möglich.";return value;
    }
    /**
     * Reports the latest tank reading dated on or before end, but only if it is not before start.
     * No stock is carried forward from earlier readings.
     */
    private Value tankSnapshot(LocalDate start,LocalDate end)throws Exception{Map.Entry<String,List<JSONObject>>entry=tanks.floorEntry(end.toString());if(entry==null||entry.getKey().compareTo(start.toString())<0)return unavailable("Im Zeitraum wurde kein Tankinhalt abgelesen.","Tankablesung");Value value=tankAt(entry.getKey());if(value.available){value.quality="Bestandsaufnahme, kein Verbrauch";value.observedAt=entry.getKey();value.reason="Letzte Tankablesung im Zeitraum am "+entry.getKey()+"; kein fortgeschriebener Bestand.";}return value;}
    /**
     * Needs exactly one reading on the date, with a certain date and a non-negative numeric litre
     * value; 0 l is accepted.
     */
    private Value tankAt(String date)throws Exception{List<JSONObject>rows=tanks.get(date);if(rows==null)return unavailable("Die exakte Tankablesung am "+date+" fehlt.","Tankablesungen");if(rows.size()!=1)return unavailable("Am "+date+" gibt es mehrere Tankstände ohne eindeutige Zuordnung.","Tankablesungen");JSONObject row=rows.get(0);if("dateUncertain".equals(row.optString("quality")))return unavailable("Das Datum der Tankablesung ist ungeklärt.","Tankablesungen");if(!(row.opt("liters") instanceof Number)||row.getDouble("liters")<0)return unavailable("Der Tankinhalt ist nicht als gültige Literzahl hinterlegt.","Tankablesungen");return available(row.getDouble("liters"),"Aus Tankablesung ermittelter Inhalt","Tankablesungen");}
    /**
     * Consumption equals the stock on the day before start plus deliveries minus the stock on end.
     * Any delivery on either boundary day is refused, because it cannot be told whether it arrived
     * before or after the reading.
     */
    private Value tankConsumption(LocalDate start,LocalDate end)throws Exception{String begin=start.minusDays(1).toString(),endDate=end.toString();Value startValue=tankAt(begin),endValue=tankAt(endDate);if(!startValue.available)return startValue;if(!endValue.available)return endValue;if(deliveries.containsKey(begin)||deliveries.containsKey(endDate))return unavailable("Lieferung und Tankablesung liegen am selben Grenztag; die Reihenfolge ist nicht dokumentiert.","Tankstände und Lieferjournal");
        // Walks every tank reading from the starting boundary to the ending boundary in date
        // order. For each consecutive pair it adds up deliveries dated between the two reading
        // days, both days included.
        String previous=null;double previousValue=0;for(Map.Entry<String,List<JSONObject>>entry:tanks.subMap(begin,true,endDate,true).entrySet()){String date=entry.getKey();List<JSONObject>rows=entry.getValue();if(rows.size()!=1)return unavailable("Im Zeitraum liegen mehrere Tankablesungen am selben Tag ohne eindeutige Reihenfolge.","Tankstände und Lieferjournal");if("dateUncertain".equals(rows.get(0).optString("quality")))return unavailable("Im Zeitraum liegt eine Tankablesung mit ungeklärtem Datum.","Tankstände und Lieferjournal");Value value=tankAt(date);if(!value.available)return value;if(previous!=null){double delivered=0;for(List<JSONObject>oil:deliveries.subMap(previous,true,date,true).values())for(JSONObject row:oil){if(!(row.opt("liters") instanceof Number))return unavailable("Eine Liefermenge ist unvollständig.","Tankstände und Lieferjournal");delivered+=row.getDouble("liters");}
                 // A rise larger than the deliveries in between points to a missing delivery or a
                 // wrong reading, so no consumption is derived.
                 if(value.number>previousValue+delivered+0.0000001)return unavailable("Ein Tankstand steigt stärker als durch die erfassten Lieferungen erklärbar. Bitte fehlende Lieferungen oder Tankwerte prüfen.","Tankstände und Lieferjournal");}previousValue=value.number;previous=date;}
        // Even with consistent tank readings, the deliveries of the period must fall inside the
        // confirmed journal span.
        if(!covered(start,end))return unavailable("Die Tankstände sind vorhanden, aber die Vollständigkeit der Lieferungen im Zeitraum ist nicht belegt.","Tankstände und Lieferjournal");
        // Example: 1500 l on 2023-12-31, a delivery of 2000 l on 2024-01-15 and 2800 l on
        // 2024-01-31 give 1500 + 2000 − 2800 = 700 l for January 2024.
        Value deliveredValue=oil("liters",start,end);if(!deliveredValue.available)return deliveredValue;double consumption=startValue.number+deliveredValue.number-endValue.number;if(consumption<-0.0000001)return unavailable("Tankstände und Lieferungen ergeben einen negativen Verbrauch. Bitte Einträge und Reihenfolge prüfen.","Tankstände und Lieferjournal");Value value=available(Math.max(0,consumption),"Näherungswert aus Tankmessung","Tankstände + dokumentierte Lieferungen");value.reason="Anfangsbestand + erfasste Lieferungen − Endbestand. Die Literwerte beruhen auf der Tankmessung; kein geeichter Verbrauchszähler.";return value;}
}
