// Stand-in for the Dropbox SDK's upload request. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/** An upload to one path: withMode and withClientModified set it up, uploadAndFinish sends the data. */
public class UploadBuilder
{
    private final File file;
    private final String path;
    private Date modified;

    UploadBuilder(File file, String path)
    {
        this.file = file;
        this.path = path;
    }

    /** The only mode, OVERWRITE, overwrites a file already there. */
    public UploadBuilder withMode(WriteMode mode) { return this; }

    /** The client's modification date, which the file in the folder takes. */
    public UploadBuilder withClientModified(Date modified) { this.modified = modified; return this; }

    public FileMetadata uploadAndFinish(InputStream from) throws IOException
    {
        try (OutputStream to = new FileOutputStream(file)) { from.transferTo(to); }
        if (modified != null) file.setLastModified(modified.getTime());
        return new FileMetadata(file, path);
    }
}
