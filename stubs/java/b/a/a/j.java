// Stand-in for the Dropbox SDK's request settings (called b.a.a.j by DropBox). The service can't be
// had here; the stand-in client needs no settings, so only the constructor DropBox calls is kept.
package b.a.a;

/** Settings of a client, named by its client id. */
public class j
{
    public j(String clientId) {}
}
