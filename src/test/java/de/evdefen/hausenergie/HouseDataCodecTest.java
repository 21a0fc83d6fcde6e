package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseDataCodecTest {
    private static final String DOCUMENT = "{\"schemaVersion\":1,\"offset\":-5,\"warnings\":[],"
            + "\"meters\":[{\"id\":\"grid_181\",\"group\":\"electricity\",\"unit\":\"kWh\",\"currentSegment\":\"s1\"}],"
            + "\"readings\":[{\"id\":\"r1\",\"meterId\":\"grid_181\",\"date\":\"2024-03-05\",\"value\":1234.50,"
            + "\"note\":\"=SUM(A1); \\\"x\\\"\\r\\nneu _x0041_ <&> \\u0001\"}],\"config\":{\"deadLiters\":0}}";

    @Test public void decodeStripsTheEnvelopeAndLeavesPlainDocumentsAlone() throws Exception {
        String wrapped = HouseDataCodec.envelope(DOCUMENT, "phone-1", "1.5.3.0");
        Iterator<String> keys = HouseJson.object(wrapped).keys();
        for (String key : new String[] {"sourceDevice", "appVersion", "exportedAt", "schemaVersion"})
            assertEquals(key, keys.next());
        assertEquals("phone-1", HouseJson.object(wrapped).getString("sourceDevice"));
        assertEquals(DOCUMENT, HouseJson.stringify(HouseDataCodec.decode(wrapped)));
        assertEquals(DOCUMENT, HouseJson.stringify(HouseDataCodec.decode(DOCUMENT)));
        assertEquals(DataTest.PACKAGE, HouseJson.stringify(HouseDataCodec.decode(DataTest.PACKAGE)));
    }

    @Test public void ownCsvAndWorkbookComeBackWhole() throws Exception {
        JSONObject document = HouseJson.object(DOCUMENT);
        String csv = HouseDataCodec.csv(document, "phone-1", "1.5.3.0");
        assertTrue(csv.startsWith("\uFEFF\"Bereich\";\"Art\";\"ID\";\"Datum\";\"Zähler\";\"Wert\";\"Einheit\";\"Hinweis\";\"JSON\"\r\n"));
        assertTrue(csv.contains("\"offset\";\"Wert\";\"\";\"\";\"\";\"\";\"\";\"\";\"'-5\"\r\n"));
        assertTrue(csv.contains(";\"1234.50\";\"\";\"'=SUM(A1); \"\"x\"\"\r\nneu"));
        assertEquals(DOCUMENT, HouseJson.stringify(HouseDataCodec.fromCsv(csv)));

        byte[] book = HouseDataCodec.xlsx(document, "phone-1", "1.5.3.0");
        assertEquals("[\"Haus-Daten\"]", HouseExcelTemplate.listSheets(book).toString());
        assertEquals(DOCUMENT, HouseJson.stringify(HouseDataCodec.fromXlsx(book)));
        // Datum and the numeric Wert column serve the reading of an existing Excel workbook as well.
        JSONObject taken = HouseExcelTemplate.readMappings(book, "Haus-Daten", "D", "F", "grid_181", document);
        assertEquals(1234.5, taken.getJSONArray("readings").getJSONObject(0).getDouble("value"), 0);
    }

    @Test public void foreignCsvBecomesPreviewWhateverItsDelimiter() throws Exception {
        JSONObject comma = HouseDataCodec.fromCsv("Zähler,\"Datum\",Wert\r\n\"grid, 1\",\"sagt \"\"hi\"\"\r\nneu\",'+1\n\n");
        assertEquals("HOUSE-TABLE-PREVIEW-1", comma.getString("format"));
        assertEquals("[\"Zähler\",\"Datum\",\"Wert\"]", comma.getJSONArray("columns").toString());
        assertEquals(new JSONArray().put(new JSONArray().put("grid, 1").put("sagt \"hi\"\r\nneu").put("+1")).toString(),
                comma.getJSONArray("rows").toString());
        assertEquals("[[\"1,5\",\"2\"]]", HouseDataCodec.fromCsv("a;b\n1,5;2").getJSONArray("rows").toString());
        assertEquals("[[\"1;5\",\"2\"]]", HouseDataCodec.fromCsv("a\tb\n1;5\t2").getJSONArray("rows").toString());
    }

    @Test public void foreignWorkbookGivesOnePreviewSheetEachWithIsoDates() throws Exception {
        byte[] book = DataTest.workbook(new String[] {"Strom", "Wasser"},
                "<row r=\"1\">" + DataTest.text("A1", "Datum") + DataTest.text("B1", "Stand") + "</row>"
                        + "<row r=\"2\"><c r=\"A2\" s=\"1\"><v>45356</v></c><c r=\"B2\"><v>1234.5</v></c></row>",
                "<row r=\"1\">" + DataTest.text("A1", "Tag") + DataTest.text("C1", "m³") + "</row>"
                        + "<row r=\"4\"><c r=\"A4\" s=\"1\"><v>45357</v></c><c r=\"C4\"><v>12.5</v></c></row>");
        JSONObject preview = HouseDataCodec.fromXlsx(book);
        assertEquals("HOUSE-TABLE-PREVIEW-1", preview.getString("format"));
        JSONArray sheets = preview.getJSONArray("sheets");
        assertEquals(2, sheets.length());
        assertEquals("Strom", sheets.getJSONObject(0).getString("name"));
        assertEquals("[[\"2024-03-05\",\"1234.5\"]]", sheets.getJSONObject(0).getJSONArray("rows").toString());
        assertEquals("[\"Tag\",\"\",\"m³\"]", sheets.getJSONObject(1).getJSONArray("columns").toString());
        assertEquals("[[\"2024-03-06\",\"\",\"12.5\"]]", sheets.getJSONObject(1).getJSONArray("rows").toString());
        assertEquals(sheets.getJSONObject(0).getJSONArray("rows").toString(), preview.getJSONArray("rows").toString());
        assertEquals("[\"Datum\",\"Stand\"]", preview.getJSONArray("columns").toString());
    }
}
