/*
 * Tests HouseUpdatePolicy's static checks on the update address, the package names, the signing
 * certificates, the version codes and the version names. Each rule rejects with an IOException,
 * and the test tells the rules apart by the prefix of its message. The URL check must accept the
 * app's own UPDATE_URL, and version names are compared component by component as numbers.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The rules an update must pass before anything is installed (HouseUpdatePolicy). */
public class HouseUpdatePolicyTest {
    private static final String P = HouseUpdatePolicy.PACKAGE;
    private static final String C = HouseUpdatePolicy.CERT_SHA256;
    private static final String PATH = "/b-software/updates/ha.apk";

    /**
     * assertThrows fails if no exception or a different exception type is thrown; the message
     * prefix then names the rule that refused.
     */
    private static void refused(String start, ThrowingRunnable rule) {
        String message = assertThrows(IOException.class, rule).getMessage();
        assertTrue(message, message.startsWith(start));
    }

    @Test public void onlyTheSharedUpdateFolderOnUpdatesExampleIsAdmitted() throws Exception {
        // The built-in update address must pass and keep exactly this path.
        assertEquals(PATH, HouseUpdatePolicy.homepageUrl(HouseUpdates.UPDATE_URL).getPath());
        // Scheme and host match case-insensitively, and an explicit default port 443 or a www
        // prefix is accepted.
        for (String ok : new String[] {"https://updates.example" + PATH, "HTTPS://Updates.Example:443" + PATH,
                "https://www.updates.example" + PATH})
            HouseUpdatePolicy.homepageUrl(ok);
        // Another host, an IP address or any port other than the default is refused with the host
        // message.
        for (String host : new String[] {"https://updates.example.net" + PATH, "https://127.0.0.1" + PATH,
                "https://updates.example:8443" + PATH, "https://www.updates.example:80" + PATH})
            refused("Updates sind nur", () -> HouseUpdatePolicy.homepageUrl(host));
        // The path is compared exactly and case-sensitively, and any query, even an empty "?", is
        // refused.
        for (String path : new String[] {"https://updates.example/downloads/ha.apk", "https://updates.example/b-software/updates/HA.apk",
                "https://updates.example" + PATH + "?v=2", "https://updates.example" + PATH + "?", "https://updates.example"})
            refused("Haus-A verwendet den gemeinsamen Updateordner", () -> HouseUpdatePolicy.homepageUrl(path));
        // Plain HTTP, user info or a fragment are refused with the HTTPS message.
        for (String transport : new String[] {"http://updates.example" + PATH, "https://user@updates.example" + PATH,
                "https://updates.example" + PATH + "#x"})
            refused("Bitte eine HTTPS-Adresse", () -> HouseUpdatePolicy.homepageUrl(transport));
        refused("Die HTTPS-Adresse ist ungültig", () -> HouseUpdatePolicy.homepageUrl(null));
    }

    @Test public void packageAndSignerMustBeTheOriginalOnBothSides() throws Exception {
        // Both package names must equal PACKAGE, the fourth argument must exceed the third, and
        // both certificates must equal CERT_SHA256.
        HouseUpdatePolicy.verify(P, P, 10530, 10531, C, C);
        refused("Die APK gehört nicht", () -> HouseUpdatePolicy.verify(P + ".copy", P, 10530, 10531, C, C));
        refused("Die APK gehört nicht", () -> HouseUpdatePolicy.verify(P, "other.app", 10530, 10531, C, C));
        // A value of the same length that differs from C, used to test a wrong certificate on
        // either side.
        String foreign = C.substring(1) + "0";
        refused("Die APK oder installierte App", () -> HouseUpdatePolicy.verify(P, P, 10530, 10531, foreign, C));
        refused("Die APK oder installierte App", () -> HouseUpdatePolicy.verify(P, P, 10530, 10531, C, foreign));
        // An upper-case copy is refused, so the certificate comparison is case-sensitive.
        refused("Die APK oder installierte App", () -> HouseUpdatePolicy.verify(P, P, 10530, 10531, C.toUpperCase(Locale.ROOT), C));
        refused("Die APK oder installierte App", () -> HouseUpdatePolicy.verify(P, P, 10530, 10531, null, C));
    }

    @Test public void versionCodeAndNameMustBothRise() throws Exception {
        HouseUpdatePolicy.verify(P, P, 10530, 10531, C, C, "1.5.3.0", "1.5.3.1");
        refused("Die APK ist keine höhere Version", () -> HouseUpdatePolicy.verify(P, P, 10530, 10530, C, C));
        // The name rises here, yet the lower code alone is enough to refuse.
        refused("Die APK ist keine höhere Version", () -> HouseUpdatePolicy.verify(P, P, 10530, 10529, C, C, "1.5.3.0", "1.5.4.0"));
        refused("Keine neuere Haus-A-Version", () -> HouseUpdatePolicy.verify(P, P, 10530, 10531, C, C, "1.5.3.0", "1.5.3.0"));
        // Equal or lower names are refused even though the codes rise.
        refused("Keine neuere Haus-A-Version", () -> HouseUpdatePolicy.verify(P, P, 10530, 10531, C, C, "1.5.3.0", "1.5.2.9"));
    }

    @Test public void versionNamesAreFourNumbersComparedAsNumbers() throws Exception {
        assertTrue(HouseUpdatePolicy.compareNames("1.5.10.0", "1.5.9.0") > 0);
        assertEquals(0, HouseUpdatePolicy.compareNames("01.5.3.000", "1.5.3.0"));
        // A component too large for a long still compares as larger, with no overflow.
        assertTrue(HouseUpdatePolicy.compareNames("1.5.3.0", "1.5.3.99999999999999999999") < 0);
        assertTrue(HouseUpdatePolicy.compareNames("2.0.0.0", "1.9.9.9") > 0);
        // Three or five components, empty or negative parts, a prefix or trailing space are each
        // refused in either argument position.
        for (String bad : new String[] {null, "1.5.3", "1.5.3.0.1", "1..3.0", "1.5.-3.0", "v1.5.3.0", "1.5.3.0 "}) {
            refused("Die Datei enthält keine gültige", () -> HouseUpdatePolicy.compareNames(bad, "1.5.3.0"));
            refused("Die Datei enthält keine gültige", () -> HouseUpdatePolicy.compareNames("1.5.3.0", bad));
        }
    }
}
