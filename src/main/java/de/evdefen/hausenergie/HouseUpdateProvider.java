/*
 * Lets other apps read one cached update APK through a content URI, so an installer can open it by
 * file descriptor. Every entry point resolves the URI through the private file check, which
 * accepts only one fixed path and only when that file exists in the app's cache. Writes through
 * insert, delete and update are refused.
 */
package de.evdefen.hausenergie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only ContentProvider für die zwischengespeicherte Updatedatei. */
public final class HouseUpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Only the exact path /haus-update.apk, without a query or fragment, maps to a file, so no
        // URI can name any other location in the cache.
        if (!"/haus-update.apk".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException("Unbekannte Updatedatei.");
        }
        File directory = new File(getContext().getCacheDir(), "haus-updates");
        File apk = new File(directory, "haus-update.apk");
        // The file must already be in place when a URI is opened; if it is missing, the caller
        // gets a not-found error.
        if (!apk.isFile()) throw new FileNotFoundException("Die Updatedatei fehlt.");
        return apk;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain r, including rw or rwt, is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Nur Lesezugriff zulässig.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        try {
            file(uri);
            return "application/vnd.android.package-archive";
        } catch (FileNotFoundException ex) {
            // An unknown URI or a missing file becomes an IllegalArgumentException, because
            // getType cannot throw the checked exception.
            throw new IllegalArgumentException(ex);
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File apk = file(uri);
            // A null projection means the two openable columns; any other requested column stays
            // null in the single row, and the reported name is ha.apk whatever the file is called
            // on disk.
            String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "ha.apk";
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = apk.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Nur Lesezugriff."); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Nur Lesezugriff."); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Nur Lesezugriff."); }
    /**
     * Nothing is prepared at startup; the cache directory is looked up on each request.
     */
    @Override public boolean onCreate() { return true; }
}
