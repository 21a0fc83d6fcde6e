/*
 * Decides whether a downloaded APK may replace the installed app. The update address must be one
 * fixed HTTPS host and path. The installed app and the candidate must both carry the fixed package
 * name and certificate digest and a strictly higher version code, and the eight-argument verify
 * also requires a strictly newer four-part version name. Every check throws IOException on
 * failure, and the methods return normally only when all bindings hold.
 */
package de.evdefen.hausenergie;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;

/**
 * Schlüsselbindung der Android-Installation. Installationsfähig sind nur APKs desselben
 * Paketnamens, derselben Signatur, eines höheren Versionscodes und einer neueren Version.
 */
public final class HouseUpdatePolicy {
    public static final String PACKAGE = "de.evdefen.hausenergie";
    public static final String CERT_SHA256 =
        "67cfc2b71fc6182209fee3bf1975c828969a22ca96879dab9d36c9a6ec8b1249";

    private HouseUpdatePolicy() {}

    public static URL homepageUrl(String raw) throws IOException {
        URL url = HouseTransport.httpsUrl(raw);
        // && binds tighter than ||, so the check fails when the host is neither allowed name or
        // when an explicit port other than 443 is given; an address without a port reports -1.
        if (!"updates.example".equalsIgnoreCase(url.getHost()) &&
            !"www.updates.example".equalsIgnoreCase(url.getHost()) ||
            url.getPort() != -1 && url.getPort() != 443) {
            throw new IOException("Updates sind nur von einer HTTPS-Adresse auf updates.example zugelassen.");
        }
        // The path must match exactly and carry no query, so any other file on the host is
        // refused.
        if (!"/b-software/updates/ha.apk".equals(url.getPath()) || url.getQuery() != null) {
            throw new IOException("Haus-A verwendet den gemeinsamen Updateordner /b-software/updates/ha.apk.");
        }
        return url;
    }

    /**
     * @throws IOException wenn irgendeine Identitäts- oder Versionsbindung fehlt
     */
    public static void verify(String installedPackage, String updatePackage, long installedVersion,
                              long updateVersion, String installedCert, String updateCert) throws IOException {
        // Both sides are compared with the constant, not with each other, so a null package on
        // either side fails.
        if (!PACKAGE.equals(updatePackage) || !PACKAGE.equals(installedPackage)) {
            throw new IOException("Die APK gehört nicht zur originalen Haus-A-Paketidentität.");
        }
        // Digests are compared as exact strings, so callers must pass lowercase hex in the same
        // form as the constant.
        if (!CERT_SHA256.equals(updateCert) || !CERT_SHA256.equals(installedCert)) {
            throw new IOException("Die APK oder installierte App hat nicht den ursprünglichen Signaturschlüssel. Installation abgebrochen.");
        }
        // An equal version code is refused too, so reinstalling the same build does not count as
        // an update.
        if (updateVersion <= installedVersion) {
            throw new IOException("Die APK ist keine höhere Version. Gleiche und ältere Versionscodes werden nicht installiert.");
        }
    }

    /**
     * Die sichtbare Programmversion muss vierteilig bleiben. Die Teile werden nacheinander als
     * ganze Zahlen verglichen, sodass führende Nullen und lange Zahlen korrekt geordnet werden.
     */
    public static int compareNames(String candidate, String installed) throws IOException {
        if (candidate == null || installed == null ||
            !candidate.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+") ||
            !installed.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
            throw new IOException("Die Datei enthält keine gültige vierteilige Programmversion.");
        }
        String[] candidateParts = candidate.split("\\.");
        String[] installedParts = installed.split("\\.");
        for (int i = 0; i < 4; i++) {
            BigInteger left = new BigInteger(candidateParts[i]);
            BigInteger right = new BigInteger(installedParts[i]);
            int result = left.compareTo(right);
            if (result != 0) return result;
        }
        return 0;
    }

    public static void verify(String installedPackage, String updatePackage, long installedVersion,
                              long updateVersion, String installedCert, String updateCert,
                              String installedName, String candidateName) throws IOException {
        verify(installedPackage, updatePackage, installedVersion, updateVersion, installedCert, updateCert);
        // The name comparison runs only after the package, certificate and code checks pass, and
        // an equal name is refused as well.
        if (compareNames(candidateName, installedName) <= 0) {
            throw new IOException("Keine neuere Haus-A-Version verfügbar.");
        }
    }
}
