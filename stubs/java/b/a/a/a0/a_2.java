// Stand-in for the Dropbox SDK's client (called b.a.a.a0.a_2 by DropBox). The cloud service can't be
// had here: the client works on one folder on this machine instead, the folder the JVM setting
// "dropbox.dir" names (default: "dropbox" in the temp folder).
package b.a.a.a0;

import b.a.a.a0.k.Folder;
import b.a.a.j;

import java.io.File;

/** A signed-in client; a() gives its file requests. Any token is taken. */
public class a_2
{
    private final Folder files;

    public a_2(j config, String token)
    {
        File dflt = new File(System.getProperty("java.io.tmpdir"), "dropbox");
        files = new Folder(new File(System.getProperty("dropbox.dir", dflt.getPath())));
    }

    public Folder a()
    {
        return files;
    }
}
