// Stand-in for the Dropbox SDK's client. The cloud service can't be had here: the client works on
// one folder on this machine instead, the folder the JVM setting "dropbox.dir" names (default:
// "dropbox" in the temp folder).
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

/** A signed-in client; files() gives its file requests. Any token is taken. */
public class DbxClientV2
{
    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig config, String token)
    {
        File dflt = new File(System.getProperty("java.io.tmpdir"), "dropbox");
        files = new DbxUserFilesRequests(new File(System.getProperty("dropbox.dir", dflt.getPath())));
    }

    public DbxUserFilesRequests files()
    {
        return files;
    }
}
