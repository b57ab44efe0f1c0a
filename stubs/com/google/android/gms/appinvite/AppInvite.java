/*
 * Stand-in for Google Play services' App Invites (play-services-appinvite is not served): the
 * invitation is the link that opened the activity, if any.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api<Void> API = new Api<>();
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    public static final class AppInviteApi {
        /** Succeeds with the activity's intent when that intent carries a link, else fails. */
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                      boolean launchDeepLink) {
            Intent intent = activity.getIntent();
            boolean found = intent != null && intent.getData() != null;
            return new PendingResult<>(new AppInviteInvitationResult(
                    found ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR, found ? intent : null));
        }
    }
}
