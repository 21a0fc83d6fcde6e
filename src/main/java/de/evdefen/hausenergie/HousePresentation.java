/*
 * Stores per-device display choices (mode, colour, language, hidden sparten and reading order) in
 * the private preferences file "haus-presentation". Getters fall back to defaults when a key is
 * missing, and setters validate their input before writing through `save`. `save` commits
 * synchronously and turns a rejected write into an `IOException`, as do the validation checks. The
 * colour methods recompute their values from the stored mode and colour on every call, so a saved
 * change shows on the next call.
 */
package de.evdefen.hausenergie;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/** Local, per-device presentation preferences; synchronized business data never contains these choices. */
public final class HousePresentation {
    private final SharedPreferences p;
    public HousePresentation(Context c) {
        p = c.getSharedPreferences("haus-presentation", Context.MODE_PRIVATE);
    }

    public String mode() { return p.getString("mode", "colour"); }
    public String colour() { return p.getString("colour", "green"); }
    public String language() { return p.getString("language", "de"); }

    /**
     * A sparte is shown unless its decimal string is in the "hidden" set; with no set stored,
     * every sparte is visible.
     */
    public boolean visible(int sparte) {
        return !p.getStringSet("hidden", Collections.emptySet()).contains(Integer.toString(sparte));
    }

    public void visible(int sparte, boolean shown) throws IOException {
        // Edits a copy, because the set returned by `getStringSet` must not be modified in place.
        Set<String> hidden = new HashSet<>(p.getStringSet("hidden", Collections.emptySet()));
        String k = Integer.toString(sparte);
        if (shown) hidden.remove(k); else hidden.add(k);
        save(p.edit().putStringSet("hidden", hidden));
    }

    /**
     * Always yields a permutation of 0..8: stored ids are kept in order, while duplicates and
     * values outside 0..8 are dropped and the remaining ids are appended in ascending order. For
     * example, a stored [3,3,12,1] gives [3,1,0,2,4,5,6,7,8], and unparsable JSON keeps whatever
     * was read before the error.
     */
    public ArrayList<Integer> order() {
        ArrayList<Integer> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p.getString("order", "[]"));
            for (int i = 0; i < a.length(); i++) {
                int s = a.getInt(i);
                if (s >= 0 && s < 9 && !out.contains(s)) out.add(s);
            }
        } catch (Exception ignored) {}
        for (int i = 0; i < 9; i++) if (!out.contains(i)) out.add(i);
        return out;
    }

    public void order(List<Integer> requested) throws IOException {
        // Nine distinct entries plus the range check below mean the input must be a permutation of
        // 0..8; nothing is written unless every check passes.
        if (requested.size() != 9 || new HashSet<>(requested).size() != 9) {
            throw new IOException("Die Ablesereihenfolge ist unvollständig.");
        }
        JSONArray a = new JSONArray();
        for (int s : requested) {
            if (s < 0 || s > 8) throw new IOException("Unbekannte Sparte.");
            a.put(s);
        }
        save(p.edit().putString("order", a.toString()));
    }

    public void appearance(String nextMode, String nextColour) throws IOException {
        // Only these values are accepted, so `accent` and `background` never see anything else
        // from a valid save.
        if (!Arrays.asList("colour", "white", "black").contains(nextMode)
                || !Arrays.asList("green", "blue", "red", "orange", "purple").contains(nextColour)) {
            throw new IOException("Unbekannte Anzeigeeinstellung.");
        }
        save(p.edit().putString("mode", nextMode).putString("colour", nextColour));
    }

    public void language(String next) throws IOException {
        if (!HouseLanguage.supported(next)) throw new IOException("Diese Haus-Sprache ist nicht verfügbar.");
        save(p.edit().putString("language", next));
    }

    private static void save(SharedPreferences.Editor e) throws IOException {
        if (!e.commit()) throw new IOException("Die Einstellung konnte nicht gespeichert werden.");
    }

    /**
     * Black mode uses brighter variants of each hue, and any colour not listed here, including
     * "green", falls to the green default.
     */
    public int accent() {
        boolean dark = "black".equals(mode());
        switch (colour()) {
            case "blue": return Color.rgb(0, dark ? 143 : 77, dark ? 255 : 204);
            case "red": return Color.rgb(dark ? 255 : 184, dark ? 59 : 0, dark ? 48 : 0);
            case "orange": return Color.rgb(dark ? 255 : 167, dark ? 145 : 70, 0);
            case "purple": return Color.rgb(dark ? 163 : 104, dark ? 91 : 34, dark ? 255 : 191);
            default: return Color.rgb(0, dark ? 220 : 106, dark ? 125 : 67);
        }
    }

    /**
     * "colour" mode, which is also the default, gets a pale grey-blue background.
     */
    public int background() {
        if ("black".equals(mode())) return Color.rgb(8, 12, 17);
        if ("white".equals(mode())) return Color.WHITE;
        return Color.rgb(241, 246, 248);
    }

    /**
     * Only black mode changes these tones; white and colour mode share them.
     */
    public int surface() { return "black".equals(mode()) ? Color.rgb(18, 25, 33) : Color.WHITE; }
    public int ink() { return "black".equals(mode()) ? Color.rgb(238, 242, 249) : Color.rgb(29, 36, 46); }
    public int muted() { return "black".equals(mode()) ? Color.rgb(192, 207, 225) : Color.rgb(70, 81, 95); }
    public int input() { return "black".equals(mode()) ? Color.rgb(28, 36, 47) : Color.rgb(249, 252, 255); }
}
