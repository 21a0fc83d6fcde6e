/*
 * Converts a German meter value, spoken or typed, into plain digits with a '.' decimal point, and
 * converts such a value back into German words. parse normalises the text and splits it at a comma
 * or "komma". It reads the integer part as grouped digits, or as number words through tokens,
 * words, below1000 and below100, and hands the digits after the comma to decimals. Number words
 * are matched against the WORDS/VALUES table, which the static block fills once; negative values
 * mark "und", "hundert", "tausend" and "million(en)". toWords goes the other way with group. Every
 * refusal is the same IllegalArgumentException built by refused.
 */
package de.evdefen.hausenergie;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a meter value as a German speech recogniser writes it: digits ("12345,6", "12.345,6",
 * "12 345 Komma 6") or number words ("zwölftausenddreihundertfünfundvierzig Komma sechs"), and
 * gives it back with '.' as decimal point. Anything else is refused with IllegalArgumentException.
 */
public final class GermanSpokenNumber {
    private GermanSpokenNumber() {}

    /**
     * UNITS, TEENS and TENS are spelled without umlauts or ß so they match the normalised input,
     * and group puts the umlauts back for output. The empty entries let a digit value index its
     * word directly; UNITS[1] is the compound form "ein".
     */
    private static final String[] UNITS = {"", "ein", "zwei", "drei", "vier", "fuenf", "sechs",
            "sieben", "acht", "neun"};
    private static final String[] TEENS = {"zehn", "elf", "zwoelf", "dreizehn", "vierzehn",
            "fuenfzehn", "sechzehn", "siebzehn", "achtzehn", "neunzehn"};
    private static final String[] TENS = {"", "", "zwanzig", "dreissig", "vierzig", "fuenfzig",
            "sechzig", "siebzig", "achtzig", "neunzig"};
    /**
     * Only toWords reads DIGITS, for the digit-by-digit decimals, so it keeps the umlaut in "fünf"
     * as output text.
     */
    private static final String[] DIGITS = {"null", "eins", "zwei", "drei", "vier", "fünf",
            "sechs", "sieben", "acht", "neun"};

    /** Every word the integer part may be made of, with its value; -1 to -4 mark the joiners. */
    private static final List<String> WORDS = new ArrayList<>();
    /**
     * VALUES holds the value of the word at the same index in WORDS; word() adds to both lists
     * together, which keeps them parallel.
     */
    private static final List<Integer> VALUES = new ArrayList<>();
    static {
        for (int i = 1; i < 10; i++) word(UNITS[i], i);
        // "eins", "eine" and "ein" all mean 1. tokens takes the longest match, so "eins" wins over
        // "ein", and "zwoelf" over "zwo".
        word("eins", 1);
        word("eine", 1);
        word("zwo", 2);
        for (int i = 0; i < 10; i++) word(TEENS[i], 10 + i);
        for (int i = 2; i < 10; i++) word(TENS[i], 10 * i);
        // A single "null" is accepted by words, and "null" is a digit in decimals; inside a longer
        // integer, below100 refuses the 0.
        word("null", 0);
        word("und", -1);
        word("hundert", -2);
        word("tausend", -3);
        word("million", -4);
        word("millionen", -4);
    }

    private static void word(String text, int value) {
        WORDS.add(text);
        VALUES.add(value);
    }

    public static String parse(String text) {
        if (text == null) throw refused();
        // Lowercasing, spelling ä, ö, ü, ß as ae, oe, ue, ss and turning both non-breaking spaces
        // into plain ones gives "Zwölf Komma Fünf" and "zwoelf komma fuenf" the same string.
        // Collapsing whitespace leaves single spaces for the grouped-digit patterns.
        String s = text.trim().toLowerCase(Locale.GERMAN)
                .replace('\u00a0', ' ').replace('\u202f', ' ')
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replaceAll("\\s+", " ");
        if (s.isEmpty()) throw refused();
        String whole;
        String fraction = null;
        int comma = s.indexOf(',');
        int word = s.indexOf("komma");
        if (comma >= 0 && word >= 0) throw refused();
        if (comma >= 0 || word >= 0) {
            // Only one of the two positions is non-negative here, so Math.max picks it; "komma"
            // has five letters, so the fraction starts at word + 5. Example: "12 komma 5" gives
            // whole "12" and fraction "5".
            whole = s.substring(0, Math.max(comma, word)).trim();
            fraction = s.substring(comma >= 0 ? comma + 1 : word + 5).trim();
            if (fraction.isEmpty()) throw refused();
        } else {
            whole = s;
        }
        // Example: "12.5" becomes whole "12" and fraction "5". "12.345" matches the thousands
        // pattern and stays the integer 12345. "1234.5" has four digits before the point, so it is
        // read as a decimal.
        if (whole.matches("[0-9]+\\.[0-9]+") && fraction == null
                && !whole.matches("[0-9]{1,3}(\\.[0-9]{3})+")) {
            // A single point that does not group thousands is a decimal point.
            fraction = whole.substring(whole.indexOf('.') + 1);
            whole = whole.substring(0, whole.indexOf('.'));
        }
        String integer;
        // BigInteger drops leading zeros ("007" gives "7") and cannot overflow before the length
        // check. Anything else, such as "zwoelf tausend", is read as words with its spaces
        // removed.
        if (whole.matches("[0-9]+|[0-9]{1,3}(\\.[0-9]{3})+|[0-9]{1,3}( [0-9]{3})+")) {
            integer = new BigInteger(whole.replaceAll("[. ]", "")).toString();
        } else {
            integer = Long.toString(words(whole.replace(" ", "")));
        }
        // toWords reads up to 999 999 999; a longer number is no meter value (nor in words).
        if (integer.length() > 9) throw refused();
        if (fraction == null) return integer;
        // Example: "12345,6" gives "12345" plus decimals("6"), so the result is "12345.6".
        return integer + "." + decimals(fraction);
    }

    /** Digits after the comma: digits as written, or words read digit by digit or in pairs. */
    private static String decimals(String fraction) {
        // Example: "null fuenf" splits into two single digits and gives "05". "fuenfundzwanzig"
        // holds the joiner -1, so it is read as the number 25 and appended as "25".
        if (fraction.matches("[0-9]+")) return fraction;
        StringBuilder out = new StringBuilder();
        for (String part : fraction.split(" ")) {
            if (part.matches("[0-9]+")) {
                out.append(part);
                continue;
            }
            List<Integer> tokens = tokens(part);
            boolean digitsOnly = true;
            for (int token : tokens) if (token < 0 || token > 9) digitsOnly = false;
            if (digitsOnly) for (int token : tokens) out.append(token);
            else out.append(below1000(tokens, 0, tokens.size()));
        }
        return out.toString();
    }

    /** Splits a joined word by the longest known word at each point. */
    private static List<Integer> tokens(String joined) {
        List<Integer> out = new ArrayList<>();
        int at = 0;
        while (at < joined.length()) {
            int best = -1;
            // Every word is tried at each position and the longest one that starts there is kept,
            // so "achtzehn" becomes 18 rather than "acht" followed by a rest no word matches.
            for (int i = 0; i < WORDS.size(); i++)
                if (joined.startsWith(WORDS.get(i), at)
                        && (best < 0 || WORDS.get(i).length() > WORDS.get(best).length())) best = i;
            // If no word starts at a position, the whole text is refused.
            if (best < 0) throw refused();
            out.add(VALUES.get(best));
            at += WORDS.get(best).length();
        }
        // An empty string yields no token and is refused here.
        if (out.isEmpty()) throw refused();
        return out;
    }

    /**
     * Example: "zwoelftausenddreihundertfuenfundvierzig" gives the tokens [12, -3, 3, -2, 5, -1,
     * 40]. That is 12 * 1000, then 3 hundert and 5 und 40 from below1000, so 12000 + 345 = 12345.
     */
    private static long words(String joined) {
        List<Integer> tokens = tokens(joined);
        // below100 accepts no 0, so a lone "null" is answered here.
        if (tokens.size() == 1 && tokens.get(0) == 0) return 0;
        int million = tokens.indexOf(-4);
        int thousand = tokens.indexOf(-3);
        // At most one "million" and one "tausend" are allowed, and "tausend" may not come before
        // "million".
        if (tokens.lastIndexOf(-4) != million || tokens.lastIndexOf(-3) != thousand
                || thousand >= 0 && thousand < million) throw refused();
        long total = 0;
        int from = 0;
        if (million >= 0) {
            // "million" needs a count in front of it, such as "eine".
            if (million == 0) throw refused();
            total += below1000(tokens, 0, million) * 1_000_000L;
            from = million + 1;
        }
        if (thousand >= 0) {
            // A bare "tausend" at the start of its range counts as 1000.
            total += thousand == from ? 1000 : below1000(tokens, from, thousand) * 1000L;
            from = thousand + 1;
        }
        // A below1000 count can reach 9999 ("neunundneunzighundertneunundneunzig"), so the total
        // can pass nine digits; parse's length check then refuses it.
        return total + below1000(tokens, from, tokens.size());
    }

    /** [below100] hundert [below100] | below100 ("zwölfhundert" is 1200); an empty range is 0. */
    private static int below1000(List<Integer> tokens, int from, int to) {
        // Example: [3, -2, 5, -1, 40] has hundert at index 1, giving 3 * 100 + 45 = 345. When
        // "hundert" comes first, it counts as one hundred.
        int hundred = -1;
        for (int i = from; i < to; i++) if (tokens.get(i) == -2) {
            if (hundred >= 0) throw refused();
            hundred = i;
        }
        if (hundred < 0) return below100(tokens, from, to);
        int count = hundred == from ? 1 : below100(tokens, from, hundred);

        return count * 100 + below100(tokens, hundred + 1, to);
    }

    /** unit | teen | ten | unit und ten; an empty range is 0. */
    private static int below100(List<Integer> tokens, int from, int to) {
        // One token from 1 to 99 is accepted, or exactly a unit, "und" and a multiple of ten from
        // 20 up. "einundzwanzig" [1, -1, 20] gives 21; a lone joiner, 0, "und zehn" or any other
        // length is refused.
        int n = to - from;
        if (n == 0) return 0;
        int first = tokens.get(from);
        if (n == 1 && first >= 1 && first < 100) return first;
        if (n == 3 && first >= 1 && first <= 9 && tokens.get(from + 1) == -1) {
            int ten = tokens.get(from + 2);
            if (ten >= 20 && ten % 10 == 0) return ten + first;
        }
        throw refused();
    }

    /**
     * The same message serves every refusal and asks the user to speak only the value, without a
     * sentence.
     */
    private static IllegalArgumentException refused() {
        return new IllegalArgumentException("Bitte nur den Zahlenwert sprechen, ohne einen Satz.");
    }

    /**
     * German words for a value written with '.' as decimal point, e.g. "12345.6" gives
     * "zwölftausenddreihundertfünfundvierzig Komma sechs"; decimals are read digit by digit.
     */
    public static String toWords(String value) {
        // Up to nine significant digits are allowed after any leading zeros, the same limit parse
        // enforces, followed by any number of decimals.
        if (value == null || !value.trim().matches("0*[0-9]{1,9}(\\.[0-9]+)?"))
            throw new IllegalArgumentException("Die Zahl ist ungültig oder zu groß.");
        String[] parts = value.trim().split("\\.");
        long whole = Long.parseLong(parts[0]);
        StringBuilder out = new StringBuilder();
        // Zero writes "null"; every later append then adds nothing, because group(0) is "".
        if (whole == 0) out.append("null");
        long millions = whole / 1_000_000;
        // One million takes the feminine "eine Million". Example: 2000001 gives "zwei Millionen",
        // a space, then "eins".
        if (millions == 1) out.append("eine Million");
        else if (millions > 1) out.append(group((int) millions)).append(" Millionen");
        int rest = (int) (whole % 1_000_000);
        if (millions > 0 && rest > 0) out.append(' ');
        // Example: 12345 gives group(12) "zwölf", then "tausend", then group(345)
        // "dreihundertfünfundvierzig".
        if (rest >= 1000) out.append(group(rest / 1000)).append("tausend");
        // A spoken number that ends in one says "eins": "hunderteins", "tausendeins".
        out.append(group(rest % 1000)).append(rest % 100 == 1 ? "s" : "");
        if (parts.length > 1) {
            out.append(" Komma");
            // Each decimal character minus '0' indexes DIGITS, so "12345.06" ends in "Komma null
            // sechs".
            for (char digit : parts[1].toCharArray()) out.append(' ').append(DIGITS[digit - '0']);
        }
        return out.toString();
    }

    /** 1..999 in compound form ("ein" for a bare one); 0 gives "". */
    private static String group(int n) {
        StringBuilder out = new StringBuilder();
        // Example: 345 gives "drei" + "hundert", then r = 45 gives "fünf" + "und" + "vierzig".
        if (n >= 100) out.append(UNITS[n / 100]).append("hundert");
        int r = n % 100;
        if (r >= 20) {
            if (r % 10 > 0) out.append(UNITS[r % 10]).append("und");
            out.append(TENS[r / 10]);
        } else if (r >= 10) {
            out.append(TEENS[r - 10]);
        } else if (r > 0) {
            out.append(UNITS[r]);
        }
        // This turns "fuenf" into "fünf" and "dreissig" into "dreißig". Only the group text is
        // changed; "tausend" and "Millionen" are appended outside it.
        return out.toString().replace("ae", "ä").replace("oe", "ö").replace("ue", "ü")
                .replace("ss", "ß");
    }
}
