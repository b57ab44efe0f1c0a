/*
 * Stand-in for App Invites' AppInviteReferral: the deep link of an invitation is its intent's link.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    public static String getDeepLink(Intent intent) {
        return intent.getData() == null ? null : intent.getData().toString();
    }
}
