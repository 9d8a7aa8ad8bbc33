// Stand-in for the file requests of the Dropbox SDK's client, which DropBox reaches as
// client.files() without naming their type. The service can't be had here: the requests work on one
// folder on this machine. Remote paths are "/name" (or "" for the folder itself).
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file requests, kept in one folder: download, metadata, listing in pages, upload. */
public class DbxUserFilesRequests
{
    /** Entries a listing page holds at most. */
    private static final int PAGE = 16;

    private final File root;

    public DbxUserFilesRequests(File root)
    {
        this.root = root;
        root.mkdirs();
    }

    public DownloadBuilder downloadBuilder(String path)
    {
        return new DownloadBuilder(new File(root, path), path);
    }

    /** Metadata of a file (a FileMetadata) or a folder (a bare Metadata). */
    public Metadata getMetadata(String path) throws IOException
    {
        File f = new File(root, path);
        if (!f.exists()) throw new FileNotFoundException(path);
        return f.isDirectory() ? new Metadata() : new FileMetadata(f, path);
    }

    /** First page of a folder's listing. */
    public ListFolderResult listFolder(String path) throws IOException
    {
        return page(path, 0);
    }

    /** The page that a listing's cursor points at. */
    public ListFolderResult listFolderContinue(String cursor) throws IOException
    {
        int at = cursor.indexOf(':');
        return page(cursor.substring(at + 1), Integer.parseInt(cursor.substring(0, at)));
    }

    public UploadBuilder uploadBuilder(String path)
    {
        return new UploadBuilder(new File(root, path), path);
    }

    private ListFolderResult page(String path, int start) throws IOException
    {
        String[] names = new File(root, path).list();
        if (names == null) throw new FileNotFoundException(path);
        Arrays.sort(names);
        int end = Math.min(names.length, start + PAGE);
        List<Metadata> entries = new ArrayList<Metadata>();
        for (int n = start; n < end; n++)
        {
            File f = new File(new File(root, path), names[n]);
            entries.add(f.isDirectory() ? new Metadata() : new FileMetadata(f, path + "/" + names[n]));
        }
        return new ListFolderResult(entries, end + ":" + path, end < names.length);
    }
}
