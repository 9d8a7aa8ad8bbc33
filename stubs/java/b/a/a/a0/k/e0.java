// Stand-in for the Dropbox SDK's upload request (called b.a.a.a0.k.e0 by DropBox). The service
// can't be had here; see Folder.
package b.a.a.a0.k;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/** An upload to one path: a(mode) and a(date) set it up, a(from) sends the data. */
public class e0
{
    private final File file;
    private final String path;
    private Date modified;

    e0(File file, String path)
    {
        this.file = file;
        this.path = path;
    }

    /** The only mode, m0.d, overwrites a file already there. */
    public void a(m0 mode) { }

    /** The client's modification date, which the file in the folder takes. */
    public void a(Date modified) { this.modified = modified; }

    public i a(InputStream from) throws IOException
    {
        try (OutputStream to = new FileOutputStream(file)) { from.transferTo(to); }
        if (modified != null) file.setLastModified(modified.getTime());
        return new i(file, path);
    }
}
