// Stand-in for androidx.documentfile's DocumentFile over the system's document storage: a tree
// URI picked on external storage (content://com.android.externalstorage.documents/tree/
// primary%3A<path>) maps to the real folder <external storage>/<path>, whose files and folders
// are handed out with file:// URIs.
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

public class DocumentFile {

    private final File file;

    private DocumentFile(File file) {
        this.file = file;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        String path = documentId.substring(documentId.indexOf(':') + 1);
        return new DocumentFile(new File(Environment.getExternalStorageDirectory(), path));
    }

    public DocumentFile[] listFiles() {
        File[] children = file.listFiles();
        DocumentFile[] documents = new DocumentFile[children == null ? 0 : children.length];
        for (int i = 0; i < documents.length; i++) {
            documents[i] = new DocumentFile(children[i]);
        }
        return documents;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getName() {
        return file.getName();
    }

    public DocumentFile createDirectory(String displayName) {
        File directory = new File(file, displayName);
        return directory.mkdir() ? new DocumentFile(directory) : null;
    }

    /**
     * In this stub, mimeType is ignored and an existing name gives null, while the platform's
     * document provider may add an extension for the type or choose a unique name.
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        File created = new File(file, displayName);
        try {
            return created.createNewFile() ? new DocumentFile(created) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }
}
