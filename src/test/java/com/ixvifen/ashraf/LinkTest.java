/*
 * Checks the profile-link actions of MainActivity: the share item, the copy item and the popup's
 * profile entry. Each test seeds accounts, starts MainActivity signed in as the last one, and
 * fires the menu action. It then compares the result with a short link built through the
 * dynamic-links library for that username.
 */
package com.ixvifen.ashraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.request.Request;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.ixvifen.ashraf.Activities.MainActivity;
import com.ixvifen.ashraf.Activities.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Share and copy the profile link, and the profile. */
public class LinkTest extends Harness {

    /** The short link of a username's profile link, as the link service gives it. */
    static String shortLink(String userName) {
        // The long link holds the profile link, which ends in the username and a slash. getResult
        // is read at once, so the link task must already be complete.
        return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse("https://your-link-prefix.app.goo.gl?link=https:deeplinks.example/"
                        + userName + "/&apn=com.ixvifen.ashraf"))
                .buildShortDynamicLink().getResult().getShortLink().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void shareOffersTheShortLinkOfTheUsersName() {
        user("Layla", "layla");
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.share);

        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the Build string, a newline, then the short link.
        assertEquals(string(R.string.Build) + "\n" + shortLink("layla"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPutsTheShortLinkOnTheClipboard() {
        user("Noor", "noor");
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.copy);

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shortLink("noor"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copied), toast());
    }

    @Test
    public void popupOpensTheProfileOfTheSignedInUser() {
        user("Sara", "sara");
        // Omar is added last and stays signed in, so the profile must show Omar rather than Sara.
        user("Omar Ali", "omar");
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the profile item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.profile));

        Profile profile = follow();
        assertEquals("Omar Ali", text(profile, R.id.txtFullName));
        assertEquals("@omar", text(profile, R.id.txtUserName));
        assertEquals("omar@mail.example", text(profile, R.id.txtEmail));
        // Glide keeps its Request as the image view's tag, so this shows that a picture load was
        // started; the image itself is not checked.
        assertTrue(((ImageView) profile.findViewById(R.id.imgProfile)).getTag() instanceof Request);
    }
}
