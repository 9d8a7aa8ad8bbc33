// Stand-in for the Dropbox SDK's file metadata (called b.a.a.a0.k.i by DropBox, FCFactory and
// FileChooser). The service can't be had here; see Folder.
package b.a.a.a0.k;

import java.io.File;
import java.util.Date;

/** A file in the folder as it was when asked: name, modification date, size and path. */
public class i extends a0
{
    private final String name;
    private final Date modified;
    private final long size;
    private final String path;

    i(File file, String path)
    {
        this.name = file.getName();
        this.modified = new Date(file.lastModified());
        this.size = file.length();
        this.path = path;
    }

    public String a() { return name; }

    public Date b() { return modified; }

    public long c() { return size; }

    public String d() { return path; }
}
