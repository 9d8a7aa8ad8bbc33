// Stand-in for the Dropbox SDK's Android sign-in (called com.dropbox.core.android.a_2 by DropBox).
// The sign-in service can't be had here: starting a sign-in with an app key hands out a token at
// once, which a() then returns, as it would after the user signed in.
package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

/** Sign-in: a(context, key) starts it, a() gives its token (null before). */
public class a_2
{
    private static String token;

    public static void a(Context context, String appKey)
    {
        token = UUID.randomUUID().toString();
    }

    public static String a()
    {
        return token;
    }
}
