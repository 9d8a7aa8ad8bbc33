// Stand-in for the Dropbox SDK's download request. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** A download of one file: start() opens it. */
public class DownloadBuilder
{
    private final File file;
    private final String path;

    DownloadBuilder(File file, String path)
    {
        this.file = file;
        this.path = path;
    }

    public DbxDownloader<FileMetadata> start() throws IOException
    {
        return new DbxDownloader<FileMetadata>(new FileInputStream(file), () -> new FileMetadata(file, path));
    }
}
