/*
 * Parses and writes strict JSON using org.json's JSONObject and JSONArray as the tree types. For
 * parsing, value() builds a one-shot instance over the text. read() then descends recursively,
 * moving a shared cursor with space(), take() and string(), and finally checks that nothing but
 * whitespace is left. For writing, stringify() recurses through write() with a small limits array.
 * Both directions take their limits from the same byte cap: a value count of maximumBytes *
 * 2,000,000 / DEFAULT_BYTES, and a depth of 64, or 66 above the default cap. Parsed containers are
 * ExactObject or ExactArray, whose toString goes back through stringify().
 */
package de.evdefen.hausenergie;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HouseJson {
    /**
     * Default size cap of 32 MiB, shared by parsing and writing.
     */
    private static final int DEFAULT_BYTES = 32 * 1024 * 1024;
    /**
     * Largest cap either direction accepts: 64 MiB plus 64 KiB, which is 67,174,400 bytes.
     */
    private static final int MAX_INTERNAL_BYTES = 2 * DEFAULT_BYTES + 64 * 1024;

    public static JSONObject object(final String source) throws IOException {
        return object(source, DEFAULT_BYTES);
    }

    /**
     * Accepts only an object at the top level, so valid input such as [1] or 5 still fails here.
     */
    public static JSONObject object(final String source, final int maximumBytes) throws IOException {
        final Object value = value(source, maximumBytes);
        if (!(value instanceof JSONObject)) {
            throw error("Ein JSON-Objekt wird erwartet.");
        }
        return (JSONObject) value;
    }

    public static Object value(final String source) throws IOException {
        return value(source, DEFAULT_BYTES);
    }

    /**
     * IOExceptions raised by the parser pass through with their own message. Any other failure is
     * wrapped in one generic IOException, for example a NumberFormatException or an org.json
     * exception from put.
     */
    public static Object value(final String source, final int maximumBytes) throws IOException {
        try {
            final HouseJson parser = new HouseJson(source, maximumBytes);
            final Object value = parser.read(0);
            parser.space();
            // Rejects trailing content after a complete value, so "{} x" fails while "{}  "
            // passes.
            if (parser.cursor != parser.source.length()) {
                throw error("Zusätzliche Daten hinter dem JSON-Inhalt.");
            }
            return value;
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Die JSON-Daten sind ungültig.", exception);
        }
    }

    public static String stringify(final Object value) {
        return stringify(value, DEFAULT_BYTES);
    }

    /**
     * limits holds the values written so far, the maximum value count, the maximum builder length
     * in chars, and the maximum depth. With the default cap that is 2,000,000 values at depth 64.
     * A 1 MiB cap gives 1,048,576 * 2,000,000 / 33,554,432 = 62,500 values.
     */
    public static String stringify(final Object value, final int maximumBytes) {
        if (maximumBytes < 1 || maximumBytes > MAX_INTERNAL_BYTES) {
            throw new IllegalArgumentException("Ungültige JSON-Größengrenze.");
        }
        final StringBuilder builder = new StringBuilder();
        // The multiplication is done in long, because 67,174,400 * 2,000,000 does not fit in an
        // int.
        write(value, builder, 0, new int[] {0, Math.max(1, (int) ((long) maximumBytes * 2000000L / DEFAULT_BYTES)),
                maximumBytes, maximumBytes > DEFAULT_BYTES ? 66 : 64});
        final String output = builder.toString();
        // limits[2] only bounds the length in chars, and a char can take up to three UTF-8 bytes.
        // The real byte count is therefore checked again on the finished text.
        if (output.getBytes(StandardCharsets.UTF_8).length > maximumBytes) {
            throw new IllegalArgumentException("JSON überschreitet die erlaubte Dateigröße.");
        }
        return output;
    }

    private static void write(
            final Object value, final StringBuilder builder, final int depth, final int[] limits) {
        // Every call counts one value, containers included, but not object keys. Depth is checked
        // first, so too deep an input fails before the count is reached.
        if (depth > limits[3] || ++limits[0] > limits[1]) {
            throw new IllegalArgumentException(
                    "JSON ist zu tief verschachtelt oder enthält zu viele Werte.");
        }
        if (value == null || value == JSONObject.NULL) {
            builder.append("null");
        } else if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            builder.append('{');
            boolean first = true;
            // Members are written in whatever order object.keys() yields.
            for (final Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                if (!first) {
                    builder.append(',');
                }
                first = false;
                builder.append(quote(key)).append(':');
                write(object.opt(key), builder, depth + 1, limits);
            }
            builder.append('}');
        } else if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            builder.append('[');
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                write(array.opt(index), builder, depth + 1, limits);
            }
            builder.append(']');
        } else if (value instanceof String) {
            builder.append(quote((String) value));
        } else if (value instanceof Boolean) {
            builder.append(value.toString());
        } else if (value instanceof Number) {
            final String number = value.toString();
            // Relies on toString giving JSON grammar. Long 5 gives "5" and BigDecimal 1E+3 gives
            // "1E+3", and both match. Text such as "NaN", "Infinity" or "1." fails.
            if (number.length() > 1024
                    || !number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
                    || value instanceof Double && !Double.isFinite((Double) value)
                    || value instanceof Float && !Float.isFinite((Float) value)) {
                throw new IllegalArgumentException("Ungültige JSON-Zahl.");
            }
            builder.append(number);
        } else {
            throw new IllegalArgumentException(
                    "Unbekannter JSON-Werttyp: " + value.getClass().getName());
        }
        // Checked after each value, so an oversized tree fails part way through instead of after
        // the whole text is built.
        if (builder.length() > limits[2]) {
            throw new IllegalArgumentException("JSON darf höchstens 32 MB groß sein.");
        }
    }

    private static String quote(final String value) {
        final String escaped = JSONObject.quote(value);
        final StringBuilder builder = new StringBuilder(escaped.length());
        for (int index = 0; index < escaped.length(); index++) {
            final char current = escaped.charAt(index);
            if (Character.isHighSurrogate(current)
                    && index + 1 < escaped.length()
                    && Character.isLowSurrogate(escaped.charAt(index + 1))) {
                builder.append(current).append(escaped.charAt(++index));
            } else if (Character.isSurrogate(current)) {
                builder.append("\\u");
                final String hexadecimal = Integer.toHexString(current);
                for (int missing = hexadecimal.length(); missing < 4; missing++) {
                    builder.append('0');
                }
                builder.append(hexadecimal);
            } else {
                builder.append(current);
            }
        }
        return builder.toString();
    }

    /**
     * Identifies JSON numbers by mathematical value, while preserving text for non-numeric values.
     * This keeps 1 equal to 1.0.
     */
    public static String numericIdentity(final Object value) {
        // BigDecimal 100 strips to 1E+2, and toPlainString turns it back into "100". Values that
        // are not numbers, including null, go through String.valueOf.
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * Input text with any leading byte order mark already removed.
     */
    private final String source;
    private final int maximumNodes;
    private final int maximumDepth;
    /**
     * Index of the next unread char, shared by all parsing methods.
     */
    private int cursor;
    /**
     * Values read so far across the whole document, compared with maximumNodes.
     */
    private int nodes;

    private HouseJson(final String input, final int maximumBytes) throws IOException {
        if (maximumBytes < 1 || maximumBytes > MAX_INTERNAL_BYTES) {
            throw error("Ungültige JSON-Größengrenze.");
        }
        // The byte size is measured before the byte order mark is stripped, so its three UTF-8
        // bytes count toward the cap.
        if (input == null || input.getBytes(StandardCharsets.UTF_8).length > maximumBytes) {
            throw error("JSON überschreitet die erlaubte Dateigröße.");
        }
        // Only a single mark at position 0 is skipped.
        this.source = input.startsWith("\uFEFF") ? input.substring(1) : input;
        this.maximumNodes =
                (int) Math.max(1, (long) maximumBytes * 2_000_000L / DEFAULT_BYTES);
        this.maximumDepth = maximumBytes > DEFAULT_BYTES ? 66 : 64;
    }

    private static IOException error(final String message) {
        return new IOException(message);
    }

    /**
     * Skips only the four JSON whitespace chars. Any other char, including other Unicode spaces,
     * stops the loop.
     */
    private void space() {
        while (cursor < source.length()) {
            final char value = source.charAt(cursor);
            if (value != ' ' && value != '\r' && value != '\n' && value != '\t') {
                break;
            }
            cursor++;
        }
    }

    /**
     * Consumes the char only on a match. On a miss the cursor still stays past the skipped
     * whitespace.
     */
    private boolean take(final char expected) {
        space();
        if (cursor < source.length() && source.charAt(cursor) == expected) {
            cursor++;
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the first char that is not whitespace. The top value has depth 0, and any
     * value whose depth exceeds maximumDepth fails. Every value counts toward nodes, even an empty
     * container.
     */
    private Object read(final int depth) throws Exception {
        space();
        if (depth > maximumDepth || ++nodes > maximumNodes) {
            throw error("JSON ist zu tief verschachtelt oder enthält zu viele Werte.");
        }
        if (cursor >= source.length()) {
            throw error("Unerwartetes Ende der JSON-Daten.");
        }
        final char value = source.charAt(cursor);
        if (value == '{') {
            cursor++;
            final JSONObject object = new ExactObject();
            // Names are tracked separately because put would silently replace an earlier member
            // with the same name.
            final Set<String> names = new HashSet<>();
            // Handles "{}". After a comma the loop requires a quote again, so a trailing comma as
            // in {"a":1,} is rejected.
            if (take('}')) {
                return object;
            }
            do {
                space();
                if (cursor >= source.length() || source.charAt(cursor) != '"') {
                    throw error("Ein JSON-Feldname wird erwartet.");
                }
                final String name = string();
                if (!names.add(name)) {
                    throw error("Doppelter JSON-Feldname: " + name);
                }
                if (!take(':')) {
                    throw error("Nach dem Feldnamen fehlt ein Doppelpunkt.");
                }
                object.put(name, read(depth + 1));
                if (take('}')) {
                    return object;
                }
            } while (take(','));
            // Reached when a member is followed by neither '}' nor ',', as in {"a":1 "b":2}, or
            // when the input ends.
            throw error("Ein Komma fehlt im JSON-Objekt.");
        }
        if (value == '[') {
            cursor++;
            final JSONArray array = new ExactArray();
            if (take(']')) {
                return array;
            }
            do {
                // In "[1,]" the ']' reaches read(), fails every branch, and is reported as an
                // invalid number.
                array.put(read(depth + 1));
                if (take(']')) {
                    return array;
                }
            } while (take(','));
            throw error("Ein Komma fehlt in der JSON-Liste.");
        }
        if (value == '"') {
            return string();
        }
        // Literals are matched by prefix only. In "truex" the stray 'x' is left for the caller's
        // comma, bracket or end-of-input check to reject.
        if (source.startsWith("true", cursor)) {
            cursor += 4;
            return Boolean.TRUE;
        }
        if (source.startsWith("false", cursor)) {
            cursor += 5;
            return Boolean.FALSE;
        }
        if (source.startsWith("null", cursor)) {
            cursor += 4;
            return JSONObject.NULL;
        }
        final int start = cursor;
        if (value == '-') {
            cursor++;
        }
        if (cursor >= source.length()) {
            throw error("Ungültige JSON-Zahl.");
        }
        // A leading 0 ends the integer part, so in "01" only the 0 is taken and the 1 then fails
        // as trailing data.
        if (source.charAt(cursor) == '0') {
            cursor++;
        } else if (source.charAt(cursor) >= '1' && source.charAt(cursor) <= '9') {
            while (cursor < source.length() && digit(source.charAt(cursor))) {
                cursor++;
            }
        } else {
            throw error("Ungültige JSON-Zahl.");
        }
        boolean decimal = false;
        if (cursor < source.length() && source.charAt(cursor) == '.') {
            decimal = true;
            final int decimalStart = ++cursor;
            while (cursor < source.length() && digit(source.charAt(cursor))) {
                cursor++;
            }
            if (decimalStart == cursor) {
                throw error("Nach dem Dezimalpunkt fehlt eine Zahl.");
            }
        }
        if (cursor < source.length()
                && (source.charAt(cursor) == 'e' || source.charAt(cursor) == 'E')) {
            decimal = true;
            cursor++;
            if (cursor < source.length()
                    && (source.charAt(cursor) == '+' || source.charAt(cursor) == '-')) {
                cursor++;
            }
            final int exponentStart = cursor;
            while (cursor < source.length() && digit(source.charAt(cursor))) {
                cursor++;
            }
            if (exponentStart == cursor) {
                throw error("Der Zahlenexponent fehlt.");
            }
        }
        final String number = source.substring(start, cursor);
        // The length is checked before BigDecimal or BigInteger parse the text.
        if (number.length() > 1024) {
            throw error("Eine JSON-Zahl ist zu lang.");
        }
        // A fraction or an exponent gives a BigDecimal that keeps its exact scale, so 1.50 keeps
        // scale 2. The value 1e5000 has scale -5000 and is rejected. The scale is taken as long
        // before Math.abs, so Integer.MIN_VALUE cannot stay negative.
        if (decimal) {
            final BigDecimal exact = new BigDecimal(number);
            if (Math.abs((long) exact.scale()) > 1000) {
                throw error("Der JSON-Zahlenexponent ist zu groß.");
            }
            return exact;
        }
        final BigInteger integer = new BigInteger(number);
        // Only values from -2^62 to 2^62 - 1 become Long. For example, 2^62 has bitLength 63 and
        // stays a BigInteger.
        return integer.bitLength() < 63 ? integer.longValue() : integer;
    }

    /**
     * Expects the cursor on the opening quote and leaves it just past the closing quote.
     */
    private String string() throws IOException {
        cursor++;
        final StringBuilder builder = new StringBuilder();
        while (cursor < source.length()) {
            char value = source.charAt(cursor++);
            if (value == '"') {
                return builder.toString();
            }
            // Raw control chars are refused. The same chars written as escapes, such as \n, are
            // accepted.
            if (value < 0x20) {
                throw error("Ein Steuerzeichen ist in einer JSON-Zeichenfolge unzulässig.");
            }
            if (value == '\\') {
                if (cursor >= source.length()) {
                    throw error("Eine JSON-Zeichenfolge ist unvollständig.");
                }
                value = source.charAt(cursor++);
                switch (value) {
                    case '"':
                    case '\\':
                    case '/':
                        break;
                    case 'b':
                        value = '\b';
                        break;
                    case 'f':
                        value = '\f';
                        break;
                    case 'n':
                        value = '\n';
                        break;
                    case 'r':
                        value = '\r';
                        break;
                    case 't':
                        value = '\t';
                        break;
                    case 'u':
                        if (cursor + 4 > source.length()) {
                            throw error("Eine Unicode-Sequenz ist unvollständig.");
                        }
                        int code = 0;
                        for (int index = 0; index < 4; index++) {
                            final int digit = Character.digit(source.charAt(cursor++), 16);
                            if (digit < 0) {
                                throw error("Eine Unicode-Sequenz ist ungültig.");
                            }
                            code = code << 4 | digit;
                        }
                        value = (char) code;
                        break;
                    default:
                        throw error("Eine JSON-Escape-Sequenz ist ungültig.");
                }
            }
            builder.append(value);
        }
        throw error("Eine JSON-Zeichenfolge ist nicht abgeschlossen.");
    }

    private static boolean digit(final char value) {
        return value >= '0' && value <= '9';
    }

    /**
     * Routes printing through stringify, so Long, BigInteger and BigDecimal values come out in the
     * grammar read() accepts. The indent factor is ignored and the output is always compact. Limit
     * errors from stringify surface from toString as IllegalArgumentException.
     */
    private static final class ExactObject extends JSONObject {
        @Override
        public String toString() {
            return stringify(this);
        }

        @Override
        public String toString(final int indentFactor) {
            return stringify(this);
        }
    }

    /**
     * Same routing as ExactObject, for parsed arrays.
     */
    private static final class ExactArray extends JSONArray {
        @Override
        public String toString() {
            return stringify(this);
        }

        @Override
        public String toString(final int indentFactor) {
            return stringify(this);
        }
    }
}
