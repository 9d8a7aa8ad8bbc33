// Stand-in for the Dropbox SDK's download of one file. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

/** An opened download: download(to) copies it into the stream and gives the file's metadata. */
public class DbxDownloader<R>
{
    private final InputStream in;
    private final Supplier<R> result;

    public DbxDownloader(InputStream in, Supplier<R> result)
    {
        this.in = in;
        this.result = result;
    }

    public R download(OutputStream to) throws IOException
    {
        try { in.transferTo(to); }
        finally { in.close(); }
        return result.get();
    }
}
