// Stand-in for the Dropbox SDK's Android sign-in.
// The sign-in service can't be had here: starting a sign-in with an app key hands out a token at
// once, which getOAuth2Token() then returns, as it would after the user signed in.
package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

/** Sign-in: startOAuth2Authentication(context, key) starts it, getOAuth2Token() gives its token (null before). */
public class Auth
{
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey)
    {
        token = UUID.randomUUID().toString();
    }

    public static String getOAuth2Token()
    {
        return token;
    }
}
