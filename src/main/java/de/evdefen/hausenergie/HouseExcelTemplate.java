/*
 * Reads meter readings out of an XLSX workbook and writes house readings back into existing
 * numeric cells of one sheet. Every public entry first runs book. book checks the ZIP central
 * directory against the streamed entries, then loads the workbook, its relationships, the shared
 * strings and the date styles. mapping adds a cell index and a table from day to row, or to
 * column, for the chosen date and value lines. readMappings turns that table into reading JSON;
 * patch compares model readings with the cells, edits the chosen cells in the raw sheet text, then
 * re-parses the sheet and the rebuilt archive to confirm that only those cells changed. Failures
 * are IllegalArgumentException from problem, carrying German messages.
 */
package de.evdefen.hausenergie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XLSX-Abgleich für Hausablesungen.
 * Das Modul liest Datum und Zählerstand je Zeile/Spalte und schreibt
 * ausschließlich bereits vorhandene, nicht geschützte Zahlenzellen im
 * OOXML-Abschnitt zurück. Alle übrigen ZIP-Teile außerhalb der geänderten
 * Blattdatei bleiben unverändert.
 */
public final class HouseExcelTemplate {
    /**
     * MAIN and STRICT are the transitional and strict SpreadsheetML namespaces; a workbook or
     * worksheet root in any other namespace is rejected by book, sheetRows and mapping.
     */
    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String STRICT = "http://purl.oclc.org/ooxml/spreadsheetml/main";
    /**
     * A sheet's relationship id is looked up under REL first and then under STRICT_REL, so both
     * namespace flavours of r:id are found.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String STRICT_REL = "http://purl.oclc.org/ooxml/officeDocument/relationships";
    /**
     * MAX_RECORDS caps the model readings of one patch. MAX_ENTRIES caps ZIP entries and the
     * directory count. MAX_PART and MAX_TOTAL cap one unpacked part and all unpacked bytes
     * together. MAX_FILE caps the archive read in and the archive written. MAX_CELLS caps cells
     * per sheet and shared strings.
     */
    private static final int MAX_RECORDS = 50_000;
    private static final int MAX_ENTRIES = 2_048;
    private static final int MAX_PART = 16 * 1024 * 1024;
    private static final int MAX_TOTAL = 64 * 1024 * 1024;
    private static final int MAX_FILE = 32 * 1024 * 1024;
    private static final int MAX_CELLS = 300_000;
    /**
     * Group 1 is the optionally prefixed tag name, group 2 the raw attribute text, and group 3 the
     * inner text, or null for a self-closed cell; the backreference makes the closing tag use the
     * same prefixed name, and the lazy body stops at the first such close tag.
     */
    private static final Pattern CELL = Pattern.compile(
            "<((?:[A-Za-z_][A-Za-z0-9_.-]*:)?c)\\b([^<>]*?)(?:/\\s*>|>(.*?)</\\1\\s*>)",
            Pattern.DOTALL);
    /**
     * Yields name, quote character and value of each attribute; the quote backreference lets a
     * value contain the other kind of quote.
     */
    private static final Pattern ATTR = Pattern.compile("([A-Za-z_][A-Za-z0-9_.:-]*)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL);
    /**
     * German day.month.year text such as "3.7.2024"; impossible days like "31.2.2024" pass this
     * pattern and are rejected later by LocalDate.of.
     */
    private static final Pattern DATE_TEXT = Pattern.compile("([0-9]{1,2})\\.([0-9]{1,2})\\.([0-9]{4})");
    /**
     * Accepts plain or scientific text such as "12", "-0.5", ".5", "1." or "1.2E+3" with at most
     * four exponent digits; commas, spaces and thousands separators never match.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[Ee][+-]?[0-9]{1,4})?");

    /**
     * Result of patch: bytes is either a copy of the input, when no cell needed a change, or the
     * rebuilt archive; report lists changed, unchanged, unmatched and skipped cells.
     */
    public static final class PatchResult {
        public final byte[] bytes;
        public final JSONObject report;
        private PatchResult(byte[] bytes, JSONObject report) { this.bytes = bytes; this.report = report; }
    }

    private HouseExcelTemplate() {}

    /**
     * Sheet names come out in workbook order after the full package checks in book; no worksheet
     * XML is parsed here.
     */
    public static JSONArray listSheets(byte[] bytes) throws Exception {
        Book book = book(bytes);
        JSONArray out = new JSONArray();
        for (String name : book.sheets.keySet()) out.put(name);
        return out;
    }

    /**
     * Every sheet as [{name, rows: [[text, ...], ...]}] for the data import, after the full package
     * check in book. Cells read as in parseCell, and a date cell as its ISO day; empty cells and
     * rows are left out at the ends and filled with "" between filled ones.
     */
    static JSONArray sheetRows(byte[] bytes) throws Exception {
        Book book = book(bytes);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> sheet : book.sheets.entrySet()) {
            // Each sheet part is parsed on its own, so one sheet in an unsupported namespace
            // aborts the whole listing.
            Document document = xml(book.parts.get(sheet.getValue()).bytes);
            String namespace = document.getDocumentElement().getNamespaceURI();
            if (!MAIN.equals(namespace) && !STRICT.equals(namespace)) {
                throw problem("Das Excel-Blattformat wird nicht unterstützt.");
            }
            List<Element> cells = elements(document, "c");
            // The count is checked before any cell is parsed, so an oversized sheet is rejected
            // without building rows.
            if (cells.size() > MAX_CELLS) throw problem("Zu viele Zellen im Excel-Blatt.");
            TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
            Set<String> refs = new HashSet<>();
            for (Element node : cells) {
                Cell cell = parseCell(node, book);
                if (!refs.add(cell.ref)) throw problem("Doppelte Zelladressen im Excel-Blatt.");
                String text = cell.text;
                if (text.isEmpty()) continue;
                // && binds tighter than ||: a "d" cell is always tried as a date, while a numeric
                // or untyped cell is tried only when its style index is a date style; if day
                // fails, e.g. for a serial beyond the allowed range, the stored text is kept
                // unchanged.
                if ("d".equals(cell.type) || book.dateStyles.contains(cell.style)
                        && (cell.type.isEmpty() || "n".equals(cell.type))) {
                    try { text = day(cell, book); } catch (IllegalArgumentException kept) { /* stays as stored */ }
                }
                // Only cells with non-empty text enter the TreeMap, so a row with no filled cell
                // never appears in the table, and rows and columns come out in ascending order.
                rows.computeIfAbsent(cell.row, row -> new TreeMap<>()).put(cell.column, text);
            }
            JSONArray table = new JSONArray();
            for (TreeMap<Integer, String> row : rows.values()) {
                JSONArray values = new JSONArray();
                // Columns run from 1 to the last filled column with "" for gaps; e.g. a row with
                // B="x" and D="5" becomes ["", "x", "", "5"].
                for (int column = 1; column <= row.lastKey(); column++) values.put(row.getOrDefault(column, ""));
                table.put(values);
            }
            out.put(new JSONObject().put("name", sheet.getKey()).put("rows", table));
        }
        return out;
    }

    public static JSONObject readMappings(byte[] bytes, String sheet, String dateColumn,
                                          String valueColumn, String meterId, JSONObject model)
            throws Exception {
        // mapping does the package checks and builds the day table; from here on, problems with a
        // single row go into skipped and do not stop the read.
        Mapping mapping = mapping(bytes, sheet, dateColumn, valueColumn, meterId, model);
        JSONArray readings = new JSONArray();
        Set<String> unique = new HashSet<>();
        // dates keeps the insertion order of mapping, which walks date cells by ascending row or
        // column, so readings follow the sheet order.
        for (Map.Entry<String, Integer> date : mapping.dates.entrySet()) {
            Cell value = valueCell(mapping, date.getValue());
            String location = valueRef(mapping, date.getValue());
            // An absent value cell and an empty one are reported the same way, using the address
            // computed by valueRef even when no c element exists there.
            if (value == null || value.text.isEmpty()) {
                mapping.skipped.put(issue(location, date.getKey(), "Kein Zahlenwert vorhanden."));
                continue;
            }
            final BigDecimal normalized;
            // numeric rejects text-typed cells, and water rejects water values with more than
            // three decimals; these and negative values are caught here and recorded as skipped
            // instead of failing the whole read.
            try {
                BigDecimal number = numeric(value);
                if (number.signum() < 0) {
                    throw problem("Der Zählerstand darf nicht negativ sein.");
                }
                normalized = water(number, mapping.meter);
            } catch (IllegalArgumentException error) {
                mapping.skipped.put(issue(location, date.getKey(), error.getMessage()));
                continue;
            }
            // The segment is derived from the model's meter changes for this day, so readings on
            // both sides of a meter swap get their own segment label.
            String segment = segment(model, meterId, date.getKey());
            // The key joins meter, day and segment; a repeated key aborts the whole read with an
            // exception instead of skipping a row.
            String dedupe = meterId + "|" + date.getKey() + "|" + segment;
            if (!unique.add(dedupe)) {
                throw problem("Mehrere Excel-Zeilen gehören zum selben Zähler, Datum und Abschnitt.");
            }
            // A formula cell's number is the result cached in the file, not a recalculation, so it
            // is listed in cachedFormulaCells and the reading note says so.
            if (value.formula) {
                mapping.cached.put(new JSONObject().put("cell", location)
                        .put("date", date.getKey()).put("kind", "value"));
            }
            // value is the normalized BigDecimal and decimal its plain text; e.g. a water meter
            // value 12.5 gives "12.500", a kWh value 120.50 gives "120.5".
            readings.put(new JSONObject()
                    .put("meterId", meterId).put("date", date.getKey())
                    .put("unit", mapping.meter.getString("unit")).put("segment", segment)
                    .put("value", normalized).put("decimal", plain(normalized, mapping.meter))
                    .put("note", "Excel: " + sheet + "!" + location
                            + (value.formula ? "; gespeicherter Formelwert, nicht neu berechnet" : "")));
        }
        JSONObject report = baseReport(mapping).put("readings", readings.length())
                .put("skipped", mapping.skipped).put("cachedFormulaCells", mapping.cached);
        return new JSONObject().put("format", "strom-heizen-readings").put("version", 1)
                .put("readings", readings).put("report", report);
    }

    public static PatchResult patch(byte[] bytes, String sheet, String dateColumn, String valueColumn,
                                    String meterId, JSONObject model) throws Exception {
        // mapping already fails when the sheet is missing, the meter is unknown or no readable day
        // exists in the date line.
        Mapping mapping = mapping(bytes, sheet, dateColumn, valueColumn, meterId, model);
        // Any sheetProtection element blocks writing, whatever its attributes say, and this runs
        // before any reading is examined.
        if (!elements(mapping.document, "sheetProtection").isEmpty()) {
            throw problem("Dieses Excel-Blatt ist geschützt. Bitte eine ungeschützte Eingabekopie verwenden.");
        }
        TreeMap<String, BigDecimal> desired = new TreeMap<>();
        JSONArray uncertain = new JSONArray();
        // getJSONArray throws when the model has no readings array, so a model without readings
        // cannot be patched.
        JSONArray data = model.getJSONArray("readings");
        if (data.length() > MAX_RECORDS) throw problem("Zu viele Ablesungen für diesen Excel-Abgleich.");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // Readings of other meters are skipped without a report entry.
            if (!meterId.equals(item.optString("meterId"))) continue;
            String day = item.getString("date");
            // A malformed model day is not skipped: validDay throws and the whole patch stops.
            validDay(day);
            // Readings flagged dateUncertain are reported with an empty cell address and never
            // written.
            if ("dateUncertain".equals(item.optString("quality"))) {
                uncertain.put(issue("", day, "Historisches Ablesedatum ist ungeklärt."));
                continue;
            }
            // A reading without a segment defaults to the current one and passes; a reading stored
            // for another segment, such as the old meter on the switch day, is reported and left
            // alone.
            String currentSegment = segment(model, meterId, day);
            if (!currentSegment.equals(item.optString("segment", currentSegment))) {
                uncertain.put(issue("", day, "Alter Zählerabschnitt am Wechseltag bleibt unverändert."));
                continue;
            }
            // storedNumber cross-checks value against the optional decimal text before the sign
            // check.
            BigDecimal amount = storedNumber(item);
            if (amount.signum() < 0) throw problem("Der Zählerstand darf nicht negativ sein.");
            // Values are scaled for water meters before storing; since desired is keyed by day, a
            // second reading of this meter on the same day aborts the patch.
            if (desired.put(day, water(amount, mapping.meter)) != null) {
                throw problem("Mehrere Haus-Ablesungen sind für dasselbe Excel-Datum nicht eindeutig zugeordnet.");
            }
        }

        LinkedHashMap<String, String> patches = new LinkedHashMap<>();
        JSONArray changes = new JSONArray();
        JSONArray unchanged = new JSONArray();
        JSONArray unmatched = new JSONArray();
        // TreeMap iteration gives ascending ISO days, so changes are listed and applied in date
        // order.
        for (Map.Entry<String, BigDecimal> item : desired.entrySet()) {
            // A day that appears more than once in the sheet aborts the whole patch when the model
            // wants to write it; in readMappings the same day is only skipped.
            if (mapping.ambiguousDates.contains(item.getKey())) {
                throw problem("Das Datum " + item.getKey()
                        + " ist in der Excel-Datei mehrfach vorhanden. Diese Ablesung wird nicht geschrieben.");
            }
            // Model days with no date cell in the sheet are only reported; no row or column is
            // ever added.
            Integer row = mapping.dates.get(item.getKey());
            if (row == null) {
                unmatched.put(item.getKey());
                continue;
            }
            String ref = valueRef(mapping, row);
            Cell cell = valueCell(mapping, row);
            // The writer never creates a c element, so a value position without a cell stops the
            // patch.
            if (cell == null) {
                throw problem("Die vorhandene Excel-Zelle " + ref
                        + " fehlt. Es werden keine neuen Zellen oder Zeilen ergänzt.");
            }
            // A cell inside a shared or array formula range may carry no f child of its own, so
            // the ref ranges of all f elements are checked as well.
            if (cell.formula || formulaRange(mapping.document, ref)) {
                throw problem("Die Zielzelle " + ref
                        + " enthält eine Formel oder gehört zu einem Formelbereich. Sie wird nicht überschrieben.");
            }
            // Only the top-left cell of a merged range may be written; any other cell of the range
            // is hidden behind it in Excel.
            if (mergedFollower(mapping.document, ref)) {
                throw problem("Die Zielzelle " + ref
                        + " gehört zu einem verbundenen Zellbereich. Bitte dessen erste Eingabezelle auswählen.");
            }
            // numeric throws for text, shared-string or boolean cells, so a target holding text
            // aborts the patch; an empty cell gives old null and is always written.
            BigDecimal old = cell.text.isEmpty() ? null : numeric(cell);
            BigDecimal newValue = item.getValue();
            // compareTo ignores scale, so 12.5 against 12.500 counts as unchanged and the cell is
            // not rewritten only to change its formatting.
            if (old != null && old.compareTo(newValue) == 0) {
                unchanged.put(ref);
                continue;
            }
            String plain = plain(newValue, mapping.meter);
            patches.put(ref, plain);
            changes.put(new JSONObject().put("cell", ref).put("date", item.getKey())
                    .put("oldValue", old == null ? JSONObject.NULL : old.toPlainString())
                    .put("newValue", plain(newValue, mapping.meter)));
        }
        JSONObject report = baseReport(mapping).put("changes", changes).put("changed", changes.length())
                .put("unchangedCells", unchanged).put("unmatchedDates", unmatched)
                .put("skipped", mapping.skipped).put("uncertainReadings", uncertain)
                .put("cachedFormulaCells", mapping.cached).put("newRows", 0)
                .put("note", "Nur ausgewählte bestehende Zahlenzellen werden geändert. "
                        + "Formeln, Zellgestaltung und andere Dateien bleiben erhalten. "
                        + "Formelergebnisse in Excel neu berechnen.");
        // Nothing to write: the input is returned as a separate copy and every part counts as
        // unchanged.
        if (patches.isEmpty()) {
            return new PatchResult(bytes.clone(), report.put("unchangedParts", mapping.book.parts.size()));
        }
        // Editing the original text rather than serializing the DOM keeps all untouched bytes of
        // the sheet identical; the text was decoded as strict UTF-8, so encoding it back as UTF-8
        // is consistent.
        byte[] xml = patchCells(mapping.xml, patches).getBytes(StandardCharsets.UTF_8);
        if (xml.length > MAX_PART) throw problem("Das geänderte Excel-Blatt ist zu groß.");
        // The edited sheet is parsed again and compared cell by cell before any archive is built.
        validatePatched(mapping, xml, patches);
        byte[] changed = zip(mapping.book, mapping.path, xml);
        // The rebuilt archive goes through the full book checks, including central directory and
        // CRC, before its part list and part bytes are compared with the input.
        Book after = book(changed);
        if (!after.parts.keySet().equals(mapping.book.parts.keySet())) {
            throw problem("Die Excel-Dateiliste hat sich unerwartet geändert.");
        }
        int unchangedParts = 0;
        // Every part except the edited sheet must be byte-identical after rebuilding; one
        // difference rejects the result.
        for (Map.Entry<String, Part> part : mapping.book.parts.entrySet()) {
            if (part.getKey().equals(mapping.path)) continue;
            if (!Arrays.equals(part.getValue().bytes, after.parts.get(part.getKey()).bytes)) {
                throw problem("Ein nicht ausgewählter Excel-Bestandteil wurde verändert.");
            }
            unchangedParts++;
        }
        return new PatchResult(changed, report.put("unchangedParts", unchangedParts));
    }

    /**
     * Fields shared by the read and patch reports; ambiguousDates passes through a TreeSet so the
     * days come out sorted and in a stable order.
     */
    private static JSONObject baseReport(Mapping mapping) throws Exception {
        return new JSONObject().put("sheet", mapping.sheet).put("dateColumn", mapping.dateColumn)
                .put("valueColumn", mapping.valueColumn).put("meterId", mapping.meterId)
                .put("mode", mapping.rowMode ? "rows" : "columns")
                .put("date1904", mapping.book.date1904)
                .put("calculationMode", mapping.book.calculationMode)
                .put("formulaEvaluation", false)
                .put("formattingPreserved", true)
                .put("ambiguousDates", new JSONArray(new TreeSet<>(mapping.ambiguousDates)));
    }

    private static final class Book {
        /**
         * Parts keyed by the entry name exactly as stored, in archive order; zip rebuilds the
         * archive in this order.
         */
        LinkedHashMap<String, Part> parts = new LinkedHashMap<>();
        /**
         * Sheet display name to resolved part path, in workbook order.
         */
        LinkedHashMap<String, String> sheets = new LinkedHashMap<>();
        /**
         * Shared string texts by index, already decoded by textRun.
         */
        List<String> strings = new ArrayList<>();
        /**
         * Indexes into cellXfs whose number format is a built-in date id or whose code looks like
         * a date to dateFormat.
         */
        Set<Integer> dateStyles = new HashSet<>();
        boolean date1904;
        /**
         * Taken from calcPr calcMode when present, otherwise "auto"; it is only reported.
         */
        String calculationMode = "auto";
    }

    private static final class Part {
        /**
         * A copy of the read entry; zip reuses its method, time, comment and extra field when
         * rebuilding.
         */
        ZipEntry entry;
        byte[] bytes;

        Part(ZipEntry entry, byte[] bytes) { this.entry = entry; this.bytes = bytes; }
    }

    private static final class Cell {
        int row;
        int column;
        /**
         * ref is the r attribute as written; row and column are its numeric parts, e.g. "C12"
         * gives row 12, column 3.
         */
        String ref;
        /**
         * The t attribute, or "" when absent, which means a number.
         */
        String type;
        /**
         * Trimmed v text, replaced by the resolved text for shared and inline strings and decoded
         * for "str" cells.
         */
        String text;
        boolean formula;
        /**
         * Index into cellXfs from the s attribute, 0 when absent.
         */
        int style;
        Element node;
    }

    private static final class Mapping {
        Book book;
        String path;
        /**
         * xml is the decoded sheet text that patchCells edits; document is the DOM of the same
         * bytes used for lookups and checks.
         */
        String xml;
        Document document;
        boolean rowMode;
        /**
         * dateIndex and valueIndex are column numbers in column mode and row numbers in row mode.
         */
        int dateIndex;
        int valueIndex;
        String sheet;
        String dateColumn;
        String valueColumn;
        String meterId;
        JSONObject meter;
        /**
         * Row number to column number to cell, for every c element of the sheet.
         */
        TreeMap<Integer, Map<Integer, Cell>> rows = new TreeMap<>();
        Map<String, Cell> cells = new HashMap<>();
        /**
         * ISO day to the row (column mode) or column (row mode) of its date cell; only days found
         * exactly once stay here.
         */
        LinkedHashMap<String, Integer> dates = new LinkedHashMap<>();
        /**
         * Days seen more than once; they are removed from dates and every occurrence is reported
         * in skipped.
         */
        Set<String> ambiguousDates = new HashSet<>();
        JSONArray skipped = new JSONArray();
        JSONArray cached = new JSONArray();
    }

    /**
     * A report entry; ref is "" when the reading has no cell, and date is "" when the date cell
     * could not be read.
     */
    private static JSONObject issue(String ref, String date, String reason) throws Exception {
        return new JSONObject().put("cell", ref).put("date", date).put("reason", reason);
    }

    /**
     * All validation failures use this type; sheetRows, readMappings and mapping catch it to turn
     * single-cell errors into kept text or skipped entries.
     */
    private static IllegalArgumentException problem(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * REPORT makes malformed or unmappable input throw instead of being replaced, so a part that
     * is not valid UTF-8 fails before parsing.
     */
    private static String utf8(byte[] bytes) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    private static Document xml(byte[] bytes) throws Exception {
        String text = utf8(bytes);
        // The leading byte order mark is dropped so the string starts with the declaration or the
        // root element.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);
        String upper = text.toUpperCase(Locale.ROOT);
        // The search covers the whole text, comments included, and ignores case, so any DOCTYPE or
        // ENTITY text rejects the part before a parser sees it.
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
            throw problem("Externe XML-Verweise sind in Excel-Dateien nicht erlaubt.");
        }
        // Since the bytes were already decoded as UTF-8, a declaration naming another encoding is
        // rejected; e.g. encoding="windows-1252" fails, encoding='utf-8' passes.
        if (text.matches("(?s).*<\\?xml[^>]*encoding\\s*=\\s*['\"](?!(?i:UTF-8)['\"])[^>]+\\?>.*")) {
            throw problem("Bitte eine Excel-Datei mit UTF-8-XML verwenden.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        for (String feature : new String[]{
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            // Not every parser knows these features; an unknown one is skipped and the other
            // guards still apply.
            try { factory.setFeature(feature, false); } catch (Exception ignored) { /* parser-specific */ }
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any attempt to resolve an external entity or DTD fails the parse.
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("Externe XML-Verweise sind nicht erlaubt.");
        });
        // Parsing from a Reader means the declared encoding is never used to decode bytes.
        return builder.parse(new InputSource(new StringReader(text)));
    }

    /**
     * The "*" namespace matches both namespaces and any prefix, and the search covers the whole
     * tree in document order, nested elements included.
     */
    private static List<Element> elements(Document document, String local) {
        ArrayList<Element> result = new ArrayList<>();
        NodeList nodes = document.getElementsByTagNameNS("*", local);
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }

    /**
     * Only direct children are returned, matched by local name in any namespace.
     */
    private static List<Element> children(Element parent, String local) {
        ArrayList<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && local.equals(node.getLocalName())) result.add((Element) node);
        }
        return result;
    }

    /**
     * Two matching children, e.g. a cell with two v elements, abort instead of picking one.
     */
    private static Element child(Element parent, String local) {
        List<Element> found = children(parent, local);
        if (found.size() > 1) throw problem("Die Excel-Zelle enthält mehrdeutige Daten.");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * An absent element reads as "", so a cell without v has empty text.
     */
    private static String text(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    /**
     * Joins direct t elements and the t elements inside r runs in document order; any other child
     * is ignored, then the _xHHHH_ escapes are decoded.
     */
    private static String textRun(Element element) {
        StringBuilder out = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element child = (Element) node;
            if ("t".equals(child.getLocalName())) out.append(child.getTextContent());
            else if ("r".equals(child.getLocalName())) {
                for (Element nested : children(child, "t")) out.append(nested.getTextContent());
            }
        }
        return decodeExcel(out.toString());
    }

    /**
     * Each _xHHHH_ becomes the character with that hex code, e.g. "A_x0041_B" becomes "AAB";
     * "_x005F_x0041_" becomes "_x0041_".
     */
    private static String decodeExcel(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length();) {
            if (i + 7 <= value.length() && value.charAt(i) == '_' && value.charAt(i + 1) == 'x'
                    && value.charAt(i + 6) == '_' && value.substring(i + 2, i + 6)
                    .matches("[0-9a-fA-F]{4}")) {
                char decoded = (char) Integer.parseInt(value.substring(i + 2, i + 6), 16);
                out.append(decoded);
                i += 7;
                // "_x005F_" escapes a literal underscore; a directly following
                // "xHHHH_" is then kept as plain text instead of being decoded.
                if (decoded == '_' && i + 6 <= value.length() && value.charAt(i) == 'x'
                        && value.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")
                        && value.charAt(i + 5) == '_') {
                    out.append(value, i, i + 6);
                    i += 6;
                }
            } else out.append(value.charAt(i++));
        }
        return out.toString();
    }

    /**
     * Rejects empty names, names over 240 characters, a leading slash, backslashes, NUL, and any
     * segment that is empty, "." or "..", e.g. "xl//a.xml" or "xl/../a.xml".
     */
    private static String safeName(String name) {
        if (name == null || name.isEmpty() || name.length() > 240 || name.startsWith("/")
                || name.contains("\\") || name.contains("\0")) {
            throw problem("Ungültiger Excel-Dateipfad.");
        }
        for (String part : name.split("/")) {
            if (part.equals("..") || part.equals(".") || part.isEmpty()) {
                throw problem("Ungültiger Excel-Dateipfad.");
            }
        }
        return name;
    }

    /**
     * Colons exclude URI schemes and drive letters, and query, fragment, backslash and NUL are
     * rejected, so only package-internal paths resolve.
     */
    private static String resolve(String source, String target) {
        if (target == null || target.isEmpty() || target.contains("\\")
                || target.contains(":") || target.contains("?") || target.contains("#")
                || target.indexOf('\0') >= 0) {
            throw problem("Externer oder ungültiger Excel-Blattverweis.");
        }
        // A leading slash is the package root; otherwise the target is relative to the source's
        // folder, e.g. "worksheets/sheet1.xml" from "xl/workbook.xml" gives
        // "xl/worksheets/sheet1.xml".
        String raw = target.startsWith("/") ? target.substring(1)
                : source.substring(0, source.lastIndexOf('/') + 1) + target;
        ArrayDeque<String> segments = new ArrayDeque<>();
        for (String part : raw.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                // ".." may only remove segments already collected; "../../x.xml" from
                // "xl/workbook.xml" leaves the package and is rejected.
                if (segments.isEmpty()) throw problem("Excel-Blattverweis außerhalb der Datei.");
                segments.removeLast();
            } else segments.addLast(part);
        }
        StringBuilder out = new StringBuilder();
        for (String segment : segments) {
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return safeName(out.toString());
    }

    private static Book book(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length < 4 || bytes.length > MAX_FILE) {
            throw problem("Bitte eine XLSX-Datei bis 32 MB auswählen.");
        }
        // The central directory is checked first and its entry count kept, so the streamed entries
        // can be counted against it afterwards.
        int entries = zipFooter(bytes);
        Book book = new Book();
        Set<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            int total = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // The limit is checked before each entry is read, so no more than MAX_ENTRIES
                // parts are ever buffered.
                if (book.parts.size() >= MAX_ENTRIES) throw problem("Zu viele Bestandteile in der Excel-Datei.");
                String original = entry.getName();
                // Directory entries lose their trailing slash only for the name check; parts keeps
                // the original name as its key.
                String name = entry.isDirectory() && original.endsWith("/")
                        ? original.substring(0, original.length() - 1) : original;
                name = safeName(name);
                // Duplicates are detected case-insensitively, e.g. "xl/Workbook.xml" next to
                // "xl/workbook.xml".
                if (!seen.add(original.toLowerCase(Locale.ROOT))) {
                    throw problem("Doppelte Bestandteile in der Excel-Datei.");
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = zip.read(buffer)) != -1; ) {
                    // Both limits are checked before the chunk is written; total accumulates
                    // across all entries, so many medium parts cannot exceed MAX_TOTAL together.
                    if (output.size() + read > MAX_PART || (total += read) > MAX_TOTAL) {
                        throw problem("Die entpackte Excel-Datei ist zu groß.");
                    }
                    output.write(buffer, 0, read);
                }
                zip.closeEntry();
                book.parts.put(original, new Part(new ZipEntry(entry), output.toByteArray()));
            }
        }
        // The stream and the central directory must list the same number of entries; an entry
        // visible in only one of them makes the counts differ.
        if (book.parts.size() != entries) throw problem("Die Excel-Dateiliste ist unvollständig oder beschädigt.");
        // Compares each directory record with the streamed bytes: name, size, method, CRC and
        // local header.
        validateCentral(bytes, book);
        // These parts are looked up at fixed paths; the workbook is not located through the
        // package root relationships.
        for (String required : new String[]{"[Content_Types].xml", "xl/workbook.xml", "xl/_rels/workbook.xml.rels"}) {
            if (!book.parts.containsKey(required)) {
                throw problem("Diese Datei enthält keine unterstützte XLSX-Arbeitsmappe.");
            }
        }
        Document workbook = xml(book.parts.get("xl/workbook.xml").bytes);
        String namespace = workbook.getDocumentElement().getNamespaceURI();
        if (!MAIN.equals(namespace) && !STRICT.equals(namespace)) {
            throw problem("Das Excel-Arbeitsmappenformat wird nicht unterstützt.");
        }
        Document rels = xml(book.parts.get("xl/_rels/workbook.xml.rels").bytes);
        Map<String, Element> relationsById = new HashMap<>();
        // Relationship ids must be non-empty and unique, or the sheet lookup below would be
        // ambiguous.
        for (Element relation : elements(rels, "Relationship")) {
            String id = relation.getAttribute("Id");
            if (id.isEmpty() || relationsById.put(id, relation) != null) {
                throw problem("Doppelte Excel-Blattverweise.");
            }
        }
        Set<String> sheetParts = new HashSet<>();
        // Each sheet needs a name and a relation that is internal and whose Type ends in
        // "/worksheet"; any other target type for a sheet entry aborts.
        for (Element sheet : elements(workbook, "sheet")) {
            String name = sheet.getAttribute("name");
            String id = sheet.getAttributeNS(REL, "id");
            if (id.isEmpty()) id = sheet.getAttributeNS(STRICT_REL, "id");
            Element relation = relationsById.get(id);
            if (name.isEmpty() || relation == null
                    || "External".equalsIgnoreCase(relation.getAttribute("TargetMode"))
                    || !relation.getAttribute("Type").endsWith("/worksheet")) {
                throw problem("Nicht unterstützter Excel-Blattverweis.");
            }
            String path = resolve("xl/workbook.xml", relation.getAttribute("Target"));
            // The target part must exist, sheet names must be unique, and no two sheets may share
            // a part.
            if (!book.parts.containsKey(path) || book.sheets.put(name, path) != null
                    || !sheetParts.add(path)) {
                throw problem("Fehlendes oder mehrfach zugeordnetes Excel-Blatt.");
            }
        }
        // Between 1 and 200 sheets are accepted.
        if (book.sheets.isEmpty() || book.sheets.size() > 200) {
            throw problem("Die Excel-Datei enthält keine eindeutig zugeordneten Datenblätter.");
        }
        // date1904 is true for "1" or "true" in any case; with several workbookPr elements the
        // last one wins.
        for (Element props : elements(workbook, "workbookPr")) {
            book.date1904 = "1".equals(props.getAttribute("date1904"))
                    || "true".equalsIgnoreCase(props.getAttribute("date1904"));
        }
        for (Element props : elements(workbook, "calcPr")) {
            if (!props.getAttribute("calcMode").isEmpty()) {
                book.calculationMode = props.getAttribute("calcMode");
            }
        }
        // Shared strings are optional; without them any "s" cell with a value fails the index
        // check in parseCell.
        if (book.parts.containsKey("xl/sharedStrings.xml")) {
            for (Element item : elements(xml(book.parts.get("xl/sharedStrings.xml").bytes), "si")) {
                if (book.strings.size() >= MAX_CELLS) throw problem("Zu viele Excel-Texte.");
                book.strings.add(textRun(item));
            }
        }
        if (book.parts.containsKey("xl/styles.xml")) {
            Document styles = xml(book.parts.get("xl/styles.xml").bytes);
            Map<Integer, String> formats = new HashMap<>();
            // Custom formats by id; a later numFmt with the same id replaces the earlier one.
            for (Element format : elements(styles, "numFmt")) {
                formats.put(integer(format.getAttribute("numFmtId"), 0, 65535), format.getAttribute("formatCode"));
            }
            List<Element> sections = elements(styles, "cellXfs");
            // Exactly one cellXfs is required, since style indexes refer to its xf children by
            // position.
            if (sections.size() != 1) throw problem("Mehrdeutige Excel-Zellformate.");
            int styleIndex = 0;
            // The position of each xf is the style index that a cell's s attribute refers to.
            for (Element xf : children(sections.get(0), "xf")) {
                int formatId = xf.getAttribute("numFmtId").isEmpty() ? 0
                        : integer(xf.getAttribute("numFmtId"), 0, 65535);
                String code = formats.get(formatId);
                // These built-in format ids are accepted as date formats without looking at any
                // format code.
                boolean builtIn = formatId >= 14 && formatId <= 22 || formatId >= 27 && formatId <= 36
                        || formatId >= 50 && formatId <= 58;
                if (builtIn || dateFormat(code)) book.dateStyles.add(styleIndex);
                styleIndex++;
            }
        }
        return book;
    }

    /**
     * Little-endian 16- and 32-bit readers, matching the byte order of ZIP records.
     */
    private static int readU16(byte[] b, int o) { return (b[o] & 255) | ((b[o + 1] & 255) << 8); }
    private static long readU32(byte[] b, int o) {
        return (b[o] & 255L) | ((b[o + 1] & 255L) << 8) | ((b[o + 2] & 255L) << 16)
                | ((b[o + 3] & 255L) << 24);
    }

    /**
     * Searches backwards for an end record whose comment length reaches exactly the last byte; the
     * window is 22 record bytes plus the largest possible comment. The directory must sit directly
     * before that record, belong to a single disk and hold 1 to MAX_ENTRIES entries, then every
     * record in it is walked.
     */
    private static int zipFooter(byte[] bytes) {
        int min = Math.max(0, bytes.length - 22 - 65535);
        for (int o = bytes.length - 22; o >= min; o--) {
            if (readU32(bytes, o) == 0x06054b50L && o + 22 + readU16(bytes, o + 20) == bytes.length) {
                int count = readU16(bytes, o + 10);
                long size = readU32(bytes, o + 12), offset = readU32(bytes, o + 16);
                if (readU16(bytes, o + 4) != 0 || readU16(bytes, o + 6) != 0
                        || readU16(bytes, o + 8) != count || count < 1 || count > MAX_ENTRIES
                        || size + offset != o) {
                    throw problem("Mehrteilige oder beschädigte Excel-ZIP-Dateien werden nicht unterstützt.");
                }
                int p = (int) offset;
                for (int i = 0; i < count; i++) {
                    // Each record must fit before the end record and start with the central header
                    // signature.
                    if (p < 0 || p + 46 > o || readU32(bytes, p) != 0x02014b50L) {
                        throw problem("Die Excel-ZIP-Dateiliste ist beschädigt.");
                    }
                    int flags = readU16(bytes, p + 8), method = readU16(bytes, p + 10);
                    // Flag bit 0 marks encryption; only stored and deflated data, disk number 0
                    // and a local header before the directory are allowed.
                    if ((flags & 1) != 0 || (method != ZipEntry.STORED && method != ZipEntry.DEFLATED)
                            || readU16(bytes, p + 34) != 0 || readU32(bytes, p + 42) >= offset) {
                        throw problem("Verschlüsselte oder beschädigte Excel-ZIP-Einträge werden nicht unterstützt.");
                    }
                    // A record is 46 fixed bytes plus name, extra field and comment lengths.
                    p += 46 + readU16(bytes, p + 28) + readU16(bytes, p + 30)
                            + readU16(bytes, p + 32);
                    if (p > o) throw problem("Die Excel-ZIP-Dateiliste ist beschädigt.");
                }
                // The records must fill the directory exactly, with no gap or leftover bytes.
                if (p != o) throw problem("Die Excel-ZIP-Dateiliste ist beschädigt.");
                return count;
            }
        }
        throw problem("Die Excel-ZIP-Datei ist unvollständig oder beschädigt.");
    }

    /**
     * Runs after the stream pass, so every directory record can be matched to a part by name;
     * zipFooter already proved the directory layout.
     */
    private static void validateCentral(byte[] bytes, Book book) throws Exception {
        int end = -1, min = Math.max(0, bytes.length - 22 - 65535);
        for (int o = bytes.length - 22; o >= min; o--) {
            if (readU32(bytes, o) == 0x06054b50L && o + 22 + readU16(bytes, o + 20) == bytes.length) {
                end = o;
                break;
            }
        }
        if (end < 0) throw problem("Die Excel-ZIP-Datei ist unvollständig.");
        // Offset of the first central record, read from the end record.
        int p = (int) readU32(bytes, end + 16);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < book.parts.size(); i++) {
            int nameLength = readU16(bytes, p + 28), extraLength = readU16(bytes, p + 30);
            int commentLength = readU16(bytes, p + 32);
            // Directory names are decoded as strict UTF-8 and must equal a stored key exactly,
            // once each.
            String name = utf8(Arrays.copyOfRange(
                    bytes, p + 46, p + 46 + nameLength));
            Part part = book.parts.get(name);
            // The uncompressed size and method in the directory must match the bytes and the entry
            // actually read from the stream.
            if (part == null || !names.add(name) || readU32(bytes, p + 24) != part.bytes.length
                    || readU16(bytes, p + 10) != part.entry.getMethod()) {
                throw problem("Die Excel-ZIP-Dateiliste widerspricht den gespeicherten Daten.");
            }
            // The CRC is recomputed from the unpacked bytes and compared with the directory value.
            CRC32 crc = new CRC32(); crc.update(part.bytes);
            if (crc.getValue() != readU32(bytes, p + 16)) {
                throw problem("Ein Excel-Bestandteil ist beschädigt.");
            }
            long local = readU32(bytes, p + 42), compressed = readU32(bytes, p + 20);
            // The local header must begin at least 30 bytes before the current directory record,
            // and the compressed size is capped at MAX_FILE.
            if (30L + local > p || compressed > MAX_FILE) {
                throw problem("Die Excel-ZIP-Datei ist beschädigt.");
            }
            int l = (int) local;
            // The local header signature, method and flags must match the directory record.
            if (readU32(bytes, l) != 0x04034b50L || readU16(bytes, l + 8) != part.entry.getMethod()
                    || readU16(bytes, l + 6) != readU16(bytes, p + 8)) {
                throw problem("Der Excel-ZIP-Dateikopf ist beschädigt.");
            }
            int localName = readU16(bytes, l + 26), localExtra = readU16(bytes, l + 28);
            // Local header and data must end before the central directory starts.
            if (30L + local + localName + localExtra + compressed > readU32(bytes, end + 16)
                    || !name.equals(utf8(Arrays.copyOfRange(
                            bytes, l + 30, l + 30 + localName)))) {
                throw problem("Der Excel-ZIP-Dateikopf ist beschädigt.");
            }
            // Moves to the next record using this record's own lengths.
            p += 46 + nameLength + extraLength + commentLength;
        }
    }

    /**
     * Removes quoted literals, backslash escapes and bracket sections before testing; y or d means
     * a date, and m counts only without h or s, where it would be minutes; e.g. "dd.mm.yyyy" is a
     * date, "mm:ss" and "#,##0 \"kWh\"" are not.
     */
    private static boolean dateFormat(String original) {
        if (original == null) return false;
        String value = original.replaceAll("\"[^\"]*\"", "").replaceAll("\\\\.", "")
                .replaceAll("\\[[^]]*\\]", "").toLowerCase(Locale.ROOT);
        return value.matches(".*[yd].*")
                || (value.contains("m") && !value.contains("h") && !value.contains("s"));
    }

    /**
     * Only 1 to 9 unsigned digits are accepted, so parseInt cannot overflow; any failure becomes
     * the same user message.
     */
    private static int integer(String value, int min, int max) {
        try {
            if (!value.matches("[0-9]{1,9}")) throw new NumberFormatException();
            int number = Integer.parseInt(value);
            if (number < min || number > max) throw new NumberFormatException();
            return number;
        } catch (NumberFormatException error) {
            throw problem("Ungültige Excel-Zellzuordnung.");
        }
    }

    /**
     * Base-26 letters without a zero digit: "AB" is 1*26+2 = 28 and "XFD" is 16,384, the largest
     * column allowed.
     */
    private static int column(String value) {
        if (value == null || !value.matches("[A-Za-z]{1,3}")) {
            throw problem("Bitte Excel-Spalten als A bis XFD angeben.");
        }
        int result = 0;
        for (char c : value.toUpperCase(Locale.ROOT).toCharArray()) result = result * 26 + (c - 'A' + 1);
        if (result > 16_384) throw problem("Die Excel-Spalte liegt außerhalb von A bis XFD.");
        return result;
    }

    private static Mapping mapping(byte[] bytes, String sheet, String dateColumn, String valueColumn,
                                   String meterId, JSONObject model) throws Exception {
        if (model == null) throw problem("Die Hausdaten fehlen.");
        Mapping mapping = new Mapping();
        mapping.book = book(bytes);
        mapping.sheet = sheet;
        mapping.path = mapping.book.sheets.get(sheet);
        if (mapping.path == null) throw problem("Dieses Excel-Blatt ist nicht vorhanden.");
        // "R" plus a number selects a row, e.g. "r3" with "R4"; two letter columns select column
        // mode, and a mix of the two is rejected.
        mapping.rowMode = dateColumn != null && dateColumn.matches("(?i)R[1-9][0-9]{0,6}");
        boolean valuesAsRows = valueColumn != null && valueColumn.matches("(?i)R[1-9][0-9]{0,6}");
        if (mapping.rowMode != valuesAsRows) {
            throw problem("Bitte entweder zwei Spalten oder zwei Zeilen auswählen.");
        }
        // Row numbers go up to 1,048,576 and columns up to XFD, the sheet limits.
        mapping.dateIndex = mapping.rowMode ? integer(dateColumn.substring(1), 1, 1_048_576)
                : column(dateColumn);
        mapping.valueIndex = mapping.rowMode ? integer(valueColumn.substring(1), 1, 1_048_576)
                : column(valueColumn);
        if (mapping.dateIndex == mapping.valueIndex) {
            throw problem("Datum und Zählerstand benötigen unterschiedliche Spalten oder Zeilen.");
        }
        mapping.dateColumn = dateColumn.toUpperCase(Locale.ROOT);
        mapping.valueColumn = valueColumn.toUpperCase(Locale.ROOT);
        mapping.meterId = meterId;
        // The meter id must match exactly one meter in the model; zero or several matches abort.
        JSONArray meters = model.getJSONArray("meters");
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            if (meterId != null && meterId.equals(meter.optString("id"))) {
                if (mapping.meter != null) throw problem("Der Haus-Zähler wurde mehrfach zugeordnet.");
                mapping.meter = meter;
            }
        }
        if (mapping.meter == null) throw problem("Bitte einen vorhandenen Haus-Zähler auswählen.");
        // Text and DOM come from the same bytes; the text is what patchCells later edits.
        mapping.xml = utf8(mapping.book.parts.get(mapping.path).bytes);
        mapping.document = xml(mapping.book.parts.get(mapping.path).bytes);
        String namespace = mapping.document.getDocumentElement().getNamespaceURI();
        if (!MAIN.equals(namespace) && !STRICT.equals(namespace)) {
            throw problem("Das Excel-Blattformat wird nicht unterstützt.");
        }
        List<Element> cells = elements(mapping.document, "c");
        if (cells.size() > MAX_CELLS) throw problem("Zu viele Zellen im Excel-Blatt.");
        // Every cell is indexed by address and by row and column; a duplicate address aborts.
        for (Element node : cells) {
            Cell cell = parseCell(node, mapping.book);
            if (mapping.cells.put(cell.ref, cell) != null) {
                throw problem("Doppelte Zelladressen im Excel-Blatt.");
            }
            Map<Integer, Cell> row = mapping.rows.get(cell.row);
            if (row == null) mapping.rows.put(cell.row, row = new TreeMap<>());
            row.put(cell.column, cell);
        }
        TreeMap<Integer, Cell> dateCells = new TreeMap<>();
        // Column mode takes the cell at dateIndex in each row, keyed by row; row mode takes every
        // cell of row dateIndex, keyed by column.
        if (!mapping.rowMode) {
            for (Map.Entry<Integer, Map<Integer, Cell>> row : mapping.rows.entrySet()) {
                Cell cell = row.getValue().get(mapping.dateIndex);
                if (cell != null) dateCells.put(row.getKey(), cell);
            }
        } else {
            Map<Integer, Cell> row = mapping.rows.get(mapping.dateIndex);
            if (row != null) dateCells.putAll(row);
        }
        // dateCells is sorted, so days enter dates in sheet order.
        for (Map.Entry<Integer, Cell> row : dateCells.entrySet()) {
            Cell dateCell = row.getValue();
            // Empty date cells are ignored without a report entry.
            if (dateCell.text.isEmpty()) continue;
            final String day;
            try {
                day = day(dateCell, mapping.book);
            } catch (IllegalArgumentException error) {
                mapping.skipped.put(issue(dateCell.ref, "", error.getMessage()));
                continue;
            }
            if (mapping.ambiguousDates.contains(day)) {
                mapping.skipped.put(issue(dateCell.ref, day,
                        "Datum mehrfach vorhanden. Die Ablesungen dieses Tages bleiben ungeklärt."));
                continue;
            }
            // A second occurrence removes the day and reports both cells; e.g. A3 and A7 both
            // holding 2024-01-01 are reported, and a later A9 with that day is reported on its own
            // by the check above.
            Integer earlier = mapping.dates.get(day);
            if (earlier != null) {
                mapping.dates.remove(day);
                mapping.ambiguousDates.add(day);
                String earlierRef = mapping.rowMode
                        ? columnName(earlier) + mapping.dateIndex
                        : mapping.dateColumn + earlier;
                mapping.skipped.put(issue(earlierRef, day,
                        "Datum mehrfach vorhanden. Die Ablesungen dieses Tages bleiben ungeklärt."));
                mapping.skipped.put(issue(dateCell.ref, day,
                        "Datum mehrfach vorhanden. Die Ablesungen dieses Tages bleiben ungeklärt."));
                continue;
            }
            mapping.dates.put(day, row.getKey());
            // A date taken from a formula comes from the cached result, so it is listed for the
            // caller.
            if (dateCell.formula) {
                mapping.cached.put(new JSONObject().put("cell", dateCell.ref)
                        .put("date", day).put("kind", "date"));
            }
        }
        // At least one unique, readable day is required, otherwise the mapping fails.
        if (mapping.dates.isEmpty()) {
            throw problem("In der gewählten Datumsspalte wurden keine eindeutig lesbaren Kalendertage gefunden.");
        }
        return mapping;
    }

    /**
     * null means no c element exists at that position.
     */
    private static Cell cell(Mapping mapping, int row, int column) {
        Map<Integer, Cell> cells = mapping.rows.get(row);
        return cells == null ? null : cells.get(column);
    }

    /**
     * Column mode: row dateLocation, column valueIndex. Row mode: row valueIndex, column
     * dateLocation.
     */
    private static Cell valueCell(Mapping mapping, int dateLocation) {
        return mapping.rowMode ? cell(mapping, mapping.valueIndex, dateLocation)
                : cell(mapping, dateLocation, mapping.valueIndex);
    }

    /**
     * E.g. date column A, value column C, date in row 5 gives "C5"; date row R2, value row R3,
     * date in column 4 gives "D3".
     */
    private static String valueRef(Mapping mapping, int dateLocation) {
        return mapping.rowMode ? columnName(dateLocation) + mapping.valueIndex
                : mapping.valueColumn + dateLocation;
    }

    /**
     * Inverse of column: 28 becomes 27 → "B", then 1 → 0 → "A", giving "AB"; 0 or less gives "".
     */
    private static String columnName(int value) {
        StringBuilder out = new StringBuilder();
        while (value > 0) {
            value--;
            out.insert(0, (char) ('A' + value % 26));
            value /= 26;
        }
        return out.toString();
    }

    private static Cell parseCell(Element node, Book book) throws Exception {
        Cell cell = new Cell();
        cell.ref = node.getAttribute("r");
        // Only upper-case addresses with 1-3 letters and 1-7 digits pass; a lower-case or missing
        // r aborts the sheet.
        Matcher matcher = Pattern.compile("([A-Z]{1,3})([0-9]{1,7})").matcher(cell.ref);
        if (!matcher.matches()) throw problem("Fehlende oder ungültige Zelladresse im Excel-Blatt.");
        cell.column = column(matcher.group(1));
        cell.row = integer(matcher.group(2), 1, 1_048_576);
        cell.node = node;
        cell.type = node.getAttribute("t");
        // Any f child marks the cell as a formula; more than one f aborts in child.
        cell.formula = child(node, "f") != null;
        cell.style = node.getAttribute("s").isEmpty() ? 0 : integer(node.getAttribute("s"), 0, 65_535);
        cell.text = text(child(node, "v")).trim();
        if ("s".equals(cell.type)) {
            if (!cell.text.isEmpty()) {
                // For "s" cells the value is an index into the shared strings, and an index beyond
                // the table aborts.
                int index = integer(cell.text, 0, MAX_CELLS);
                if (index >= book.strings.size()) throw problem("Ein Excel-Textverweis ist ungültig.");
                cell.text = book.strings.get(index);
            }
        } else if ("inlineStr".equals(cell.type)) {
            Element inline = child(node, "is");
            cell.text = inline == null ? "" : textRun(inline);
        } else if ("str".equals(cell.type)) {
            cell.text = decodeExcel(cell.text);
        }
        return cell;
    }

    private static BigDecimal decimal(String value) {
        // Input longer than 96 characters or off the DECIMAL pattern is rejected before BigDecimal
        // sees it.
        if (value == null || value.length() > 96 || !DECIMAL.matcher(value).matches()) {
            throw problem("Die Excel-Zelle enthält keinen eindeutigen Zahlenwert.");
        }
        try {
            BigDecimal amount = new BigDecimal(value);
            // Limits the size: e.g. "1e-13" has scale 13 and fails, "1e20" has scale -20 and
            // passes.
            if (amount.precision() > 24 || amount.scale() > 12 || amount.scale() < -24) {
                throw problem("Der Zahlenwert besitzt zu viele Stellen.");
            }
            return amount;
        } catch (NumberFormatException error) {
            throw problem("Der Zahlenwert ist ungültig.");
        }
    }

    private static BigDecimal numeric(Cell cell) {
        // Only "n" or untyped cells count as numbers; shared, inline and formula strings,
        // booleans, errors and "d" cells are rejected, as are empty ones.
        if ((!cell.type.isEmpty() && !"n".equals(cell.type)) || cell.text.isEmpty()) {
            throw problem("Die gewählte Zelle ist keine gespeicherte Zahl.");
        }
        return decimal(cell.text);
    }

    private static BigDecimal storedNumber(JSONObject reading) throws Exception {
        // The value may be a JSON number or a string; both go through decimal via String.valueOf.
        Object raw = reading.get("value");
        if (!(raw instanceof Number) && !(raw instanceof String)) {
            throw problem("Ein Haus-Zählerstand ist ungültig.");
        }
        BigDecimal value = decimal(String.valueOf(raw));
        // When decimal is present it must equal value numerically, e.g. 12.5 and "12.50" agree.
        if (reading.has("decimal") && !reading.isNull("decimal")
                && decimal(reading.getString("decimal")).compareTo(value) != 0) {
            throw problem("Die Dezimalangabe widerspricht dem gespeicherten Haus-Zählerstand.");
        }
        return value;
    }

    private static BigDecimal water(BigDecimal amount, JSONObject meter) {
        // Water meters are recognized by group "water" or unit "m³".
        if ("water".equals(meter.optString("group")) || "m³".equals(meter.optString("unit"))) {
            // UNNECESSARY throws instead of rounding: 12.5 becomes 12.500, while 1.2345 is
            // rejected.
            try { return amount.setScale(3, RoundingMode.UNNECESSARY); }
            catch (ArithmeticException error) {
                throw problem("Ein Wasserstand mit mehr als drei Nachkommastellen wird nicht gerundet. Bitte den Wert prüfen.");
            }
        }
        return amount;
    }

    private static String plain(BigDecimal amount, JSONObject meter) {
        BigDecimal stored = "water".equals(meter.optString("group"))
                || "m³".equals(meter.optString("unit"))
                ? amount.setScale(3, RoundingMode.UNNECESSARY) : amount.stripTrailingZeros();
        return stored.toPlainString();
    }

    private static String validDay(String value) {
        try {
            // The round trip through LocalDate rejects impossible days such as "2023-02-30" and
            // any text that would print differently, and year 0 is excluded.
            if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || !LocalDate.parse(value).toString().equals(value)
                    || LocalDate.parse(value).getYear() < 1) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (Exception error) {
            throw problem("Die Excel-Zelle enthält kein gültiges Ablesedatum.");
        }
    }

    private static String day(Cell cell, Book book) {
        if ("d".equals(cell.type)) {
            String value = cell.text;
            // A "d" cell passes with exactly ten characters or a full ISO date-time; only the
            // first ten characters are validated as the day.
            if (value.length() != 10 && !value.matches(
                    "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]+)?(?:Z|[+-][0-9]{2}:[0-9]{2})?")) {
                throw problem("Die Excel-Datumszelle ist ungültig.");
            }
            return validDay(value.substring(0, 10));
        }
        // A numeric date is accepted only in a date style, so a plain meter value in the date line
        // is not read as a day.
        if ("n".equals(cell.type) || cell.type.isEmpty()) {
            if (!book.dateStyles.contains(cell.style)) {
                throw problem("Die Zahl in der Datumsspalte besitzt kein Excel-Datumsformat.");
            }
            BigDecimal serialValue = numeric(cell);
            final int serial;
            // The fraction is the time of day and is floored, e.g. 45292.75 gives 45292;
            // intValueExact rejects values beyond int.
            try { serial = serialValue.setScale(0, RoundingMode.FLOOR).intValueExact(); }
            catch (ArithmeticException error) {
                throw problem("Das Excel-Datum liegt außerhalb des gültigen Bereichs.");
            }
            // Serials run from 0 in the 1904 system and from 1 in the 1900 system up to each
            // system's upper limit.
            int minimum = book.date1904 ? 0 : 1;
            int maximum = book.date1904 ? 2_957_003 : 2_958_465;
            // In the 1900 system serial 60 is the nonexistent 29 February 1900 and is rejected.
            if (serial < minimum || serial > maximum || (!book.date1904 && serial == 60)) {
                throw problem("Das Excel-Datum liegt außerhalb des gültigen Bereichs.");
            }
            LocalDate base = book.date1904 ? LocalDate.of(1904, 1, 1)
                    : LocalDate.of(1899, 12, 31);
            // Serials above 60 are shifted by one: 1 gives 1900-01-01, 59 gives 1900-02-28, 61
            // gives 1900-03-01; in the 1904 system 0 gives 1904-01-01.
            return validDay(base.plusDays(!book.date1904 && serial > 60 ? serial - 1 : serial).toString());
        }
        String text = cell.text.trim();
        // Text cells may hold an ISO day or the German form, e.g. "3.7.2024" becomes 2024-07-03.
        if (text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return validDay(text);
        Matcher german = DATE_TEXT.matcher(text);
        if (german.matches()) {
            try {
                return validDay(LocalDate.of(Integer.parseInt(german.group(3)),
                        Integer.parseInt(german.group(2)), Integer.parseInt(german.group(1))).toString());
            } catch (Exception ignored) { /* report actual cell error below */ }
        }
        throw problem("Die Excel-Zelle enthält kein gültiges Ablesedatum.");
    }

    /**
     * Starts from the meter's currentSegment, or "default". Meter changes for this meter that have
     * a date, or else firstNewReadingDate, are collected; the literal text "null" counts as
     * absent.
     */
    private static String segment(JSONObject model, String meterId, String day) throws Exception {
        JSONArray meters = model.getJSONArray("meters");
        String current = "default";
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            if (meterId.equals(meter.optString("id"))) current = meter.optString("currentSegment", "default");
        }
        List<JSONObject> changes = new ArrayList<>();
        JSONArray raw = model.optJSONArray("meterChanges");
        if (raw != null) for (int i = 0; i < raw.length(); i++) {
            JSONObject change = raw.getJSONObject(i);
            if (!meterId.equals(change.optString("meterId"))) continue;
            String date = change.optString("date", "");
            if (date.isEmpty() || "null".equals(date)) date = change.optString("firstNewReadingDate", "");
            if (date.isEmpty() || "null".equals(date)) continue;
            // A malformed change date throws instead of being ignored.
            validDay(date);
            changes.add(change);
        }
        // Boundaries are validated ISO days, so string order is date order.
        changes.sort((a, b) -> boundary(a).compareTo(boundary(b)));
        if (changes.isEmpty()) return current;
        // With any change present, the earliest change's oldSegment is the starting point instead
        // of the current segment.
        current = changes.get(0).optString("oldSegment", current);
        for (JSONObject change : changes) {
            // The comparison is inclusive, so the switch day itself belongs to the new segment;
            // e.g. changes on 2023-05-01 (A to B) and 2024-01-10 (to C) give A before May, B up to
            // 2024-01-09 and C from 2024-01-10.
            if (boundary(change).compareTo(day) <= 0 && !change.isNull("newSegment")) {
                current = change.optString("newSegment", current);
            }
        }
        return current;
    }

    /**
     * Same fallback as in segment: date first, otherwise firstNewReadingDate.
     */
    private static String boundary(JSONObject change) {
        String date = change.optString("date", "");
        return date.isEmpty() || "null".equals(date)
                ? change.optString("firstNewReadingDate", "") : date;
    }

    /**
     * Only f elements with a ref attribute name a range, e.g. a shared formula over B2:B50 covers
     * B17.
     */
    private static boolean formulaRange(Document document, String ref) {
        for (Element formula : elements(document, "f")) {
            String range = formula.getAttribute("ref");
            if (!range.isEmpty() && contains(range, ref)) return true;
        }
        return false;
    }

    /**
     * A cell inside a merged range that is not its top-left cell is a follower; e.g. in A1:B2, A1
     * is allowed and B2 is not.
     */
    private static boolean mergedFollower(Document document, String ref) {
        for (Element merge : elements(document, "mergeCell")) {
            String range = merge.getAttribute("ref");
            if (!contains(range, ref)) continue;
            String first = range.split(":")[0].replace("$", "");
            if (!first.equals(ref)) return true;
        }
        return false;
    }

    /**
     * Dollar signs are removed and a single address is a one-cell range; e.g. B2 lies in A1:C3
     * because column 2 is within 1-3 and row 2 within 1-3.
     */
    private static boolean contains(String rangeText, String ref) {
        String[] parts = rangeText.replace("$", "").split(":");
        if (parts.length > 2) throw problem("Ein Excel-Zellbereich ist ungültig.");
        int[] first = address(parts[0]);
        int[] last = address(parts.length == 1 ? parts[0] : parts[1]);
        int[] cell = address(ref);
        return cell[0] >= first[0] && cell[0] <= last[0]
                && cell[1] >= first[1] && cell[1] <= last[1];
    }

    /**
     * Returns {column, row}; lower-case or malformed addresses abort the check.
     */
    private static int[] address(String value) {
        Matcher matcher = Pattern.compile("([A-Z]{1,3})([0-9]{1,7})").matcher(value);
        if (!matcher.matches()) throw problem("Ein Excel-Zellbereich ist ungültig.");
        return new int[]{column(matcher.group(1)), integer(matcher.group(2), 1, 1_048_576)};
    }

    /**
     * Works on raw text so that everything outside the target cells is copied byte for byte;
     * copied marks how far the input has been copied to the output.
     */
    private static String patchCells(String xml, Map<String, String> changes) {
        Matcher matcher = CELL.matcher(xml);
        StringBuilder out = new StringBuilder();
        int copied = 0;
        Set<String> seen = new HashSet<>();
        while (matcher.find()) {
            String attributes = matcher.group(2);
            String ref = null;
            Matcher attr = ATTR.matcher(attributes);
            while (attr.find()) if ("r".equals(attr.group(1))) ref = attr.group(3);
            // Non-target cells are not touched here; they are copied with the surrounding text on
            // the next append.
            if (ref == null || !changes.containsKey(ref)) continue;
            // A target address found twice in the raw text aborts, even where the DOM pass saw it
            // once.
            if (!seen.add(ref)) throw problem("Eine Excel-Zielzelle wurde mehrfach gefunden.");
            // Removing the t attribute makes the cell a plain number; s and every other attribute
            // stay as written.
            String nextAttributes = attributes.replaceAll("\\s+t\\s*=\\s*([\"']).*?\\1", "");
            // The value element uses the same prefix as the cell, e.g. "x:c" gets "x:v".
            String prefix = matcher.group(1).contains(":")
                    ? matcher.group(1).substring(0, matcher.group(1).indexOf(':') + 1) : "";
            String inner = matcher.group(3) == null ? "" : matcher.group(3);
            // Matches a v element in open/close form or self-closed form.
            Matcher value = Pattern.compile("<" + Pattern.quote(prefix) + "v\\b[^>]*>(.*?)</"
                    + Pattern.quote(prefix) + "v\\s*>|<" + Pattern.quote(prefix)
                    + "v\\b[^>]*/\\s*>", Pattern.DOTALL).matcher(inner);
            String replacementValue = "<" + prefix + "v>" + changes.get(ref) + "</" + prefix + "v>";
            String nextInner;
            if (value.find()) {
                String before = inner.substring(0, value.start());
                String after = inner.substring(value.end());
                // A second v in the same cell aborts instead of leaving two values.
                if (value.find()) throw problem("Die Excel-Zielzelle besitzt mehrere Zahlenwerte.");
                nextInner = before + replacementValue + after;
            } else nextInner = replacementValue + inner;
            // The writer may change only an existing numeric value. A nested
            // formula or inline text element means the cell is not a simple number.
            if (Pattern.compile("<(?:[A-Za-z_][A-Za-z0-9_.-]*:)?(?:f|is)\\b")
                    .matcher(nextInner).find()) {
                throw problem("Formeln und Textzellen werden nicht überschrieben.");
            }
            // The cell is always written in open/close form; e.g. <c r="B5" s="2"/> becomes <c
            // r="B5" s="2"><v>12.5</v></c>.
            out.append(xml, copied, matcher.start()).append('<').append(matcher.group(1))
                    .append(nextAttributes).append('>').append(nextInner)
                    .append("</").append(matcher.group(1)).append('>');
            copied = matcher.end();
        }
        // Every requested address must have been found exactly once.
        if (seen.size() != changes.size()) {
            throw problem("Nicht alle Excel-Zielzellen konnten eindeutig gefunden werden.");
        }
        out.append(xml, copied, xml.length());
        return out.toString();
    }

    private static void validatePatched(Mapping original, byte[] bytes, Map<String, String> changes)
            throws Exception {
        // The edited text goes through the same xml checks as any input part.
        Document document = xml(bytes);
        Map<String, Cell> copy = new HashMap<>();
        for (Element node : elements(document, "c")) {
            Cell cell = parseCell(node, original.book);
            if (copy.put(cell.ref, cell) != null) throw problem("Doppelte Zelladresse nach Excel-Änderung.");
        }
        // The edited sheet must contain exactly the same cell addresses as before.
        if (!copy.keySet().equals(original.cells.keySet())) {
            throw problem("Die Excel-Zellliste wurde unerwartet verändert.");
        }
        for (Map.Entry<String, Cell> item : copy.entrySet()) {
            Cell before = original.cells.get(item.getKey());
            Cell after = item.getValue();
            if (changes.containsKey(item.getKey())) {
                // Written cells must have no formula, keep their style, and hold a number equal to
                // the text written; numeric also needs the t attribute to be gone.
                if (after.formula || after.style != before.style
                        || numeric(after).compareTo(decimal(changes.get(item.getKey()))) != 0) {
                    throw problem("Die Excel-Zelländerung konnte nicht geprüft werden.");
                }
            } else if (before.formula != after.formula || before.style != after.style
                    || !before.type.equals(after.type) || !before.text.equals(after.text)) {
                throw problem("Eine nicht ausgewählte Excel-Zelle wurde verändert.");
            }
        }
    }

    /**
     * Rebuilds the archive in the original order with the original names, times, comments, extra
     * fields and methods; only the changed part gets new bytes.
     */
    private static byte[] zip(Book original, String changedPath, byte[] changedBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            for (Map.Entry<String, Part> source : original.parts.entrySet()) {
                byte[] data = source.getKey().equals(changedPath)
                        ? changedBytes : source.getValue().bytes;
                ZipEntry entry = new ZipEntry(source.getKey());
                // A negative time means the entry had no time, so none is copied.
                if (source.getValue().entry.getTime() >= 0) entry.setTime(source.getValue().entry.getTime());
                entry.setComment(source.getValue().entry.getComment());
                if (source.getValue().entry.getExtra() != null) {
                    entry.setExtra(source.getValue().entry.getExtra());
                }
                int method = source.getValue().entry.getMethod();
                entry.setMethod(method);
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written; deflated entries get them computed while writing.
                if (method == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    entry.setSize(data.length); entry.setCompressedSize(data.length); entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry); zip.write(data); zip.closeEntry();
                // The size limit is checked after each entry, so an oversized output stops early
                // instead of after the last part.
                if (output.size() > MAX_FILE) throw problem("Die geänderte Excel-Datei ist zu groß.");
            }
        }
        return output.toByteArray();
    }
}
