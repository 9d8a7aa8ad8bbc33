// Stand-in for the Dropbox SDK's file metadata. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core.v2.files;

import java.io.File;
import java.util.Date;

/** A file in the folder as it was when asked: name, modification date, size and path. */
public class FileMetadata extends Metadata
{
    private final String name;
    private final Date modified;
    private final long size;
    private final String path;

    FileMetadata(File file, String path)
    {
        this.name = file.getName();
        this.modified = new Date(file.lastModified());
        this.size = file.length();
        this.path = path;
    }

    public String getName() { return name; }

    public Date getClientModified() { return modified; }

    public long getSize() { return size; }

    public String getPathDisplay() { return path; }
}
