// Stand-in for the file requests of the Dropbox SDK's client, which DropBox reaches as
// client.a() without naming their type. The service can't be had here: the requests work on one
// folder on this machine. Remote paths are "/name" (or "" for the folder itself).
package b.a.a.a0.k;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file requests, kept in one folder: download, metadata, listing in pages, upload. */
public class Folder
{
    /** Entries a listing page holds at most. */
    private static final int PAGE = 16;

    private final File root;

    public Folder(File root)
    {
        this.root = root;
        root.mkdirs();
    }

    /** Download of one file: b() opens it, a(to) copies it into the stream. */
    public static class Download
    {
        private final File file;
        private final String path;
        private InputStream in;

        private Download(File file, String path)
        {
            this.file = file;
            this.path = path;
        }

        public Download b() throws IOException
        {
            in = new FileInputStream(file);
            return this;
        }

        public i a(OutputStream to) throws IOException
        {
            try { in.transferTo(to); }
            finally { in.close(); }
            return new i(file, path);
        }
    }

    public Download a(String path)
    {
        return new Download(new File(root, path), path);
    }

    /** Metadata of a file (an i) or a folder (a bare a0). */
    public a0 b(String path) throws IOException
    {
        File f = new File(root, path);
        if (!f.exists()) throw new FileNotFoundException(path);
        return f.isDirectory() ? new a0() : new i(f, path);
    }

    /** First page of a folder's listing. */
    public w c(String path) throws IOException
    {
        return page(path, 0);
    }

    /** The page that a listing's cursor points at. */
    public w d(String cursor) throws IOException
    {
        int at = cursor.indexOf(':');
        return page(cursor.substring(at + 1), Integer.parseInt(cursor.substring(0, at)));
    }

    public e0 e(String path)
    {
        return new e0(new File(root, path), path);
    }

    private w page(String path, int start) throws IOException
    {
        String[] names = new File(root, path).list();
        if (names == null) throw new FileNotFoundException(path);
        Arrays.sort(names);
        int end = Math.min(names.length, start + PAGE);
        List<a0> entries = new ArrayList<a0>();
        for (int n = start; n < end; n++)
        {
            File f = new File(new File(root, path), names[n]);
            entries.add(f.isDirectory() ? new a0() : new i(f, path + "/" + names[n]));
        }
        return new w(entries, end + ":" + path, end < names.length);
    }
}
