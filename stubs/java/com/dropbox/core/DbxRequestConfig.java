// Stand-in for the Dropbox SDK's request settings. The service can't be had here; the stand-in
// client needs no settings, so only the constructor DropBox calls is kept.
package com.dropbox.core;

/** Settings of a client, named by its client id. */
public class DbxRequestConfig
{
    public DbxRequestConfig(String clientId) {}
}
