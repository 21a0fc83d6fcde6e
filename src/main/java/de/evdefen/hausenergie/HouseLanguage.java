/*
 * Translates German interface strings at runtime. configure loads the German catalog from assets
 * and inverts it into a text-to-key map. For any other language it also loads that language's
 * catalog, which uses the same keys. ui() then maps German text to a key and the key to a
 * translation, falling back to the German text. Until configure succeeds for another language, ui
 * and format return German.
 */
package de.evdefen.hausenergie;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Bundled Haus-A interface language. German text is the source of truth. */
public final class HouseLanguage {
  public static final String[] IDS = {"de", "en", "el", "es", "fr", "nl", "pt", "ru"};
  public static final String[] NAMES = {
    "Deutsch", "English", "Ελληνικά", "Español", "Français", "Nederlands", "Português", "Русский"
  };
  /**
   * Maps German text to its catalog key; if two keys share a text, the last one read wins.
   */
  private static final HashMap<String, String> keys = new HashMap<>();
  private static JSONObject translated = new JSONObject();
  private static String language = "de";
  private static Context application;

  private HouseLanguage() {}

  public static boolean supported(String value) {
    return Arrays.asList(IDS).contains(value);
  }

  /**
   * An unsupported selection falls back to "de"; state is cleared before loading, so a failed load
   * leaves German with no partial catalog.
   */
  public static synchronized void configure(Context context, String selected) {
    application = context.getApplicationContext();
    language = supported(selected) ? selected : "de";
    keys.clear(); translated = new JSONObject();
    try {
      JSONObject catalog = read("i18n/de.json");
      Iterator<String> deKeys = catalog.keys();
      while (deKeys.hasNext()) {
        String key = deKeys.next();
        keys.put(catalog.getString(key), key);
      }
      if (!"de".equals(language)) translated = read("i18n/" + language + ".json");
    } catch (Exception ignored) { language = "de"; keys.clear(); translated = new JSONObject(); }
  }

  public static void configure(Context context) {
    String selected = "de";
    try {
      selected = context.getSharedPreferences("haus-presentation", Context.MODE_PRIVATE)
        .getString("language", "de");
    } catch (RuntimeException ignored) {}
    configure(context, selected);
  }

  private static JSONObject read(String assetName) throws Exception {
    try (InputStream input = application.getAssets().open(assetName);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      byte[] data = new byte[8192];
      int count;
      while ((count = input.read(data)) != -1) {
        // Limits each asset to 2,000,000 bytes, checked before each chunk is appended.
        if (bytes.size() + count > 2_000_000) throw new IOException("Language asset is too large");
        bytes.write(data, 0, count);
      }
      return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Null input and German mode return the input; unknown text or a missing translation returns the
   * German text.
   */
  public static synchronized String ui(String german) {
    if (german == null || "de".equals(language)) return german;
    String key = keys.get(german);
    return key == null ? german : translated.optString(key, german);
  }

  /**
   * Translates the template first, then fills in {pN}. Example: "Mit {p0} verbunden" with "Büro"
   * gives "Mit Büro verbunden"; {p1} with only one parameter stays literal, and quoteReplacement
   * keeps $ and \ in values literal.
   */
  public static String format(String template, Object... parameters) {
    Matcher matcher = Pattern.compile("\\{p(\\d+)\\}").matcher(ui(template));
    StringBuffer output = new StringBuffer();
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      String replacement = index < parameters.length ? String.valueOf(parameters[index]) : matcher.group();
      matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(output);
    return output.toString();
  }

  public static String[] labels(String[] source) {
    String[] result = source.clone();
    for (int index = 0; index < result.length; index++) result[index] = ui(result[index]);
    return result;
  }

  /**
   * Returns the language actually in use, which is "de" after any fallback.
   */
  public static String current() { return language; }
}
