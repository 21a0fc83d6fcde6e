/*
 * Stands in for the document-tree folder provider behind Android's folder picker (OneDrive's
 * folder, as HouseSyncUi reaches it): a plain ContentProvider over one directory, answering the
 * document-tree URIs DocumentsContract builds (tree/<root>/document/<id>, .../children), the calls
 * "android:createDocument" and "android:deleteDocument", and openFile. (Robolectric calls the old
 * five-argument query, which DocumentsProvider refuses, hence a plain ContentProvider.)
 * Register it in a test with
 *   ProviderInfo info = new ProviderInfo(); info.authority = FolderProvider.AUTHORITY;
 *   info.metaData = new Bundle(); info.metaData.putString("directory", dir.getPath());
 *   Robolectric.buildContentProvider(FolderProvider.class).create(info);
 * The tree's root document is "root"; the files in the directory are "root/<name>".
 */
package de.evdefen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves one flat directory as a document tree: the root id maps to the directory and root/<name>
 * to its files, resolved by file(), which rejects nested or dot names. Queries build rows from the
 * files on disk, and calls create or delete files there.
 */
public final class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "de.evdefen.stubs.folder";
    public static final String ROOT = "root";
    private File directory;

    /** The tree URI the folder picker would hand back for this directory. */
    public static Uri tree() { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT); }

    @Override public void attachInfo(Context context, ProviderInfo info) {
        directory = new File(info.metaData.getString("directory"));
        super.attachInfo(context, info);
    }

    @Override public boolean onCreate() { return directory.isDirectory() || directory.mkdirs(); }

    private File file(String documentId) throws FileNotFoundException {
        if (ROOT.equals(documentId)) return directory;
        String name = documentId.startsWith(ROOT + "/") ? documentId.substring(ROOT.length() + 1) : "";
        if (name.isEmpty() || name.contains("/") || name.equals("..") || name.equals("."))
            throw new FileNotFoundException("Unbekanntes Dokument: " + documentId);
        return new File(directory, name);
    }

    private static String[] columns(String[] projection) {
        return projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    }

    private void row(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException("Dokument fehlt: " + documentId);
        boolean dir = file.isDirectory();
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, dir ? "OneDrive · Haus" : file.getName());
        row.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR
                : file.getName().toLowerCase().endsWith(".json") ? "application/json" : "application/octet-stream");
        row.add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        row.add(Document.COLUMN_SIZE, dir ? null : file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /**
     * Selection, arguments and sort order are ignored, and children always come back sorted by
     * file name.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(columns(projection));
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            if (uri.getPathSegments().size() == 5 && "children".equals(uri.getLastPathSegment())) {
                String[] names = file(documentId).list();
                if (names == null) return null;
                java.util.Arrays.sort(names);
                for (String name : names) row(cursor, ROOT + "/" + name);
            } else row(cursor, documentId);
            return cursor;
        } catch (FileNotFoundException | IllegalArgumentException missing) {
            return null;
        }
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri target = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String documentId = DocumentsContract.getDocumentId(target);
            if ("android:createDocument".equals(method)) {
                if (!file(documentId).isDirectory()) throw new IOException("Kein Ordner: " + documentId);
                // The MIME type passed in the extras is ignored, and the file's type is later
                // guessed only from a .json ending.
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME, "").replace('/', '_');
                File created = new File(file(documentId), name);
                // Like a real provider, a taken name gets a " (n)" before its extension.
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
                for (int n = 1; created.exists(); n++) created = new File(file(documentId), base + " (" + n + ")" + extension);
                if (!created.createNewFile()) throw new IOException("Datei nicht angelegt: " + name);
                String childId = ROOT + "/" + created.getName();
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(target)
                        ? DocumentsContract.buildDocumentUriUsingTree(target, childId)
                        : DocumentsContract.buildDocumentUri(AUTHORITY, childId));
                return out;
            }
            if ("android:deleteDocument".equals(method)) {
                if (ROOT.equals(documentId) || !file(documentId).delete()) throw new IOException("Nicht gelöscht: " + documentId);
                return new Bundle();
            }
            return super.call(method, arg, extras);
        } catch (IOException error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(DocumentsContract.getDocumentId(uri));
        if (file.isDirectory() || (!file.exists() && mode.startsWith("r"))) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Returns null for every URI, whereas a DocumentsProvider answers with the document's MIME
     * type.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
