/*
 * Tests GermanSpokenNumber.parse, which turns German digit or word forms of a non-negative number
 * into a plain decimal string, and its inverse toWords. Refused input must raise
 * IllegalArgumentException, and a sampled range must survive a round trip through toWords and
 * parse.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GermanSpokenNumberTest {
    @Test public void digitFormsWithThousandsDotsSpacesAndComma() {
        // A dot counts as a thousands separator only before three-digit groups, so "12.345" gives
        // 12345 while "12.5" stays decimal; a non-breaking space groups digits like a plain space.
        String[][] cases = {{"12345,6", "12345.6"}, {"12.345,6", "12345.6"}, {"12 345 Komma 6", "12345.6"},
                {"1.234.567", "1234567"}, {"12.345", "12345"}, {"12.5", "12.5"}, {"0,05", "0.05"},
                {"12345 komma sechs", "12345.6"}, {"1\u00a0234,5", "1234.5"}, {"12 Komma 0 5", "12.05"}};
        for (String[] each : cases) assertEquals(each[0], each[1], GermanSpokenNumber.parse(each[0]));
    }

    @Test public void wordsUpToMillions() {
        String[][] cases = {{"zwölftausenddreihundertfünfundvierzig Komma sechs", "12345.6"},
                {"null Komma null fünf", "0.05"}, {"zwölf Tausend drei hundert", "12300"},
                {"eine Million zweihunderttausendeins", "1200001"}, {"hunderteins", "101"},
                {"zwei Millionen dreihundertvierzigtausendfünf", "2340005"}, {"tausend", "1000"},
                {"neunzehnhundertachtzig", "1980"}, {"siebenundneunzig Komma fünfundzwanzig", "97.25"}};
        for (String[] each : cases) assertEquals(each[0], each[1], GermanSpokenNumber.parse(each[0]));
    }

    @Test public void sentencesSignsAndIncompleteNumbersAreRefused() {
        // Each input must throw IllegalArgumentException; any other exception escapes the catch
        // and fails the test, and the list includes null and the ten-digit 1234567890.
        for (String text : new String[] {"Der Stand ist 12345", "-5", "+5", "minus fünf", "", " ",
                "Abbruch", "fünf Komma", "Komma fünf", "12,5 Komma 3", "hundert hundert",
                "tausend eine Million", "zwanzigundfünf", "1 2", "12,3,4", "1234567890", null}) {
            try {
                GermanSpokenNumber.parse(text);
                fail("accepted: " + text);
            } catch (IllegalArgumentException expected) {
                // refused as it should be
            }
        }
    }

    @Test public void toWordsReadsDecimalsDigitByDigitAndRoundTrips() {
        // After "Komma", digits are spoken one at a time, so 0.05 reads "null fünf" and not
        // "fünf".
        assertEquals("zwölftausenddreihundertfünfundvierzig Komma sechs", GermanSpokenNumber.toWords("12345.6"));
        assertEquals("null Komma null fünf", GermanSpokenNumber.toWords("0.05"));
        assertEquals("eine Million eins", GermanSpokenNumber.toWords("1000001"));
        // A step of 997 samples about 3010 values below three million, and each value is checked
        // both as an integer and with ".05" appended.
        for (long value = 0; value < 3_000_000; value += 997)
            for (String text : new String[] {Long.toString(value), value + ".05"})
                assertEquals(text, GermanSpokenNumber.parse(GermanSpokenNumber.toWords(text)));
    }
}
