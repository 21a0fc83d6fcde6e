/*
 * Defines a fixed two-level menu in which areas hold sections and sections hold actions, each with
 * a stable id and a German title. The section constants are built once and placed into `AREAS`,
 * which is the only entry point the lookups search. Every lookup walks `AREAS` in array order,
 * returns the first match and returns null when nothing matches. Section ids and action ids are
 * searched separately, so one word can serve at both levels without clashing.
 */
package de.evdefen.hausenergie;

/**
 * Two-level app navigation contract.
 *
 * Every screen offers only the sections and actions belonging to the selected area.
 * Sections and actions are identified by stable ids; display text is German.
 */
public final class HouseNavigation {
    /**
     * Private constructor, so the class only holds static data and lookups.
     */
    private HouseNavigation() {}

    /**
     * Leaf of the menu; its id is what `sectionForAction` matches against.
     */
    public static final class Action {
        public final String id;
        public final String title;
        Action(String id, String title) { this.id = id; this.title = title; }
    }

    /**
     * The `actions` array order is the order in which `sectionForAction` searches.
     */
    public static final class Section {
        public final String id;
        public final String title;
        public final Action[] actions;
        Section(String id, String title, Action[] actions) {
            this.id = id; this.title = title; this.actions = actions;
        }
    }

    /**
     * An area owns its sections by reference to the shared section constants.
     */
    public static final class Area {
        public final String id;
        public final String title;
        public final Section[] sections;
        Area(String id, String title, Section[] sections) {
            this.id = id; this.title = title; this.sections = sections;
        }
    }

    /**
     * Each section constant is placed into exactly one area below, so `areaFor` finds a single
     * owner for every section id.
     */
    private static final Section S_CAPTURE = new Section("capture", "Erfassen", new Action[] {
            new Action("round", "Ableserundgang starten"),
            new Action("speech", "Ableserundgang mit Sprache · Goodie"),
            new Action("electric", "Elektrik"),
            new Action("water", "Wasser"),
            new Action("oil", "Heizöl"),
            new Action("hotwater", "Brauchwasser-Wärmepumpe"),
            new Action("optional", "Noch nicht vorhanden")
    });
    private static final Section S_EVALUATE = new Section("evaluate", "Auswertung & Druck", new Action[] {
            new Action("statistics", "Statistik & Jahresvergleiche"),
            new Action("reports", "Verlauf & Jahresübersicht")
    });
    private static final Section S_DATA = new Section("data", "Daten & Sicherung", new Action[] {
            new Action("import", "Daten importieren"),
            new Action("data", "Daten zusammenführen, sichern & exportieren")
    });
    private static final Section S_CONNECTIONS = new Section("connections", "Verbindungen", new Action[] {
            new Action("lan", "Haus-A und Haus-W im WLAN abgleichen"),
            new Action("sync", "OneDrive & Haus-S einrichten")
    });
    private static final Section S_INFORMATION = new Section("information", "Hilfe & Informationen", new Action[] {
            new Action("help", "Schrittweise Hilfe"),
            new Action("history", "Entwicklungshistorie"),
            new Action("warnings", "Hinweise zur Historie"),
            new Action("crest", "Wappen-Info")
    });
    private static final Section S_MASTERDATA = new Section("masterdata", "Stammdaten", new Action[] {
            new Action("meters", "Zähler & Zählerwechsel"),
            new Action("equipment", "Anlagen & Speicher einrichten")
    });
    private static final Section S_APPEARANCE = new Section("appearance", "Ansicht, Sprache & Eingabe", new Action[] {
            new Action("menu", "Menüpunkte und Ablesereihenfolge"),
            new Action("appearance", "Farben und Anzeige"),
            new Action("language", "Sprache"),
            new Action("voice", "Sprache und Eingabe")
    });
    private static final Section S_MAINTENANCE = new Section("maintenance", "Updates & Wartung", new Action[] {
            new Action("updates", "Programm-Update von Homepage"),
            new Action("diagnostics", "Letzten Diagnosebericht anzeigen")
    });
    private static final Section S_LICENSING = new Section("licensing", "Lizenz & Installation", new Action[] {
            new Action("licence", "Lizenz & Installation")
    });

    /**
     * Array order is search order for every lookup, so if an id were repeated the earlier entry
     * would win; "use" holds five sections and "configure" holds four.
     */
    public static final Area[] AREAS = new Area[] {
            new Area("use", "Bedienung", new Section[] {S_CAPTURE, S_EVALUATE, S_DATA, S_CONNECTIONS, S_INFORMATION}),
            new Area("configure", "Grunddaten und Einstellungen", new Section[] {S_MASTERDATA, S_APPEARANCE, S_MAINTENANCE, S_LICENSING})
    };

    /**
     * Calls `equals` on the stored id, so a null or unknown id returns null instead of throwing.
     */
    public static Area area(String id) {
        for (Area area : AREAS) if (area.id.equals(id)) return area;
        return null;
    }

    /**
     * Only section ids are compared here, so `section("data")` returns the data section even
     * though an action also uses the id "data".
     */
    public static Section section(String id) {
        for (Area area : AREAS) for (Section section : area.sections) if (section.id.equals(id)) return section;
        return null;
    }

    /**
     * Returns the area that contains the section, e.g. "masterdata" gives the "configure" area;
     * action ids such as "meters" give null here.
     */
    public static Area areaFor(String sectionId) {
        for (Area area : AREAS) for (Section section : area.sections) if (section.id.equals(sectionId)) return area;
        return null;
    }

    /**
     * Walks all three levels and returns the enclosing section, e.g. "sync" gives the connections
     * section; pass its id to `areaFor` to reach the area.
     */
    public static Section sectionForAction(String actionId) {
        for (Area area : AREAS) for (Section section : area.sections) for (Action action : section.actions)
            if (action.id.equals(actionId)) return section;
        return null;
    }
}
