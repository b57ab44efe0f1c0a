/*
 * Runs the main screen: three fragments switched by a bottom bar, plus menu actions to share or
 * copy the user's link, open the profile, or log out. onCreate attaches a listener to the users
 * records whose id equals the current uid. For each record, it builds a long deep link from the
 * user name and asks Dynamic Links for a short one, which is stored in static fields that share
 * and copy read. onStart watches users/uid/userName through the older client and sends the user to
 * AddUserName when it is empty. onStop and onDestroy detach the listeners that onStart and
 * onCreate attached. Logout signs out of both auth and the login manager, clears shortLink, and
 * restarts at ToEnter.
 */
package com.ixvifen.ashraf.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ixvifen.ashraf.Fragments.Inbox;
import com.ixvifen.ashraf.Fragments.NewMessage;
import com.ixvifen.ashraf.Fragments.Sent;
import com.ixvifen.ashraf.Models.User;
import com.ixvifen.ashraf.R;
import com.facebook.login.LoginManager;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    BottomBar bottomBar;
    FrameLayout frameLayout;
    private FirebaseDatabase mRef = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth;
    /**
     * Static, so the last short link built is shared by all instances and read by share and copy.
     * Logout clears it, so it is null until a build for the next user succeeds.
     */
    private static Uri shortLink;
    private static Uri previewLink;
    private int selectedTabId;
    /**
     * Holds the name from the latest record read by the link query. Each matching record
     * overwrites it.
     */
    private String userName = "";
    Firebase ref = new Firebase("https://your-project-id.firebaseio.com/messages");
    Firebase ref2 = new Firebase("https://your-project-id.firebaseio.com/reply");
    /**
     * Kept, together with its listener, so that onDestroy can detach this exact listener.
     */
    private Query linkQuery;
    private ValueEventListener linkListener;
    /**
     * Kept, together with its listener, so that onStop can detach the listener attached in
     * onStart.
     */
    private Firebase userNameRef;
    private com.firebase.client.ValueEventListener userNameListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.abs_layout);

        Locale.setDefault(new Locale("en", "US"));
        mAuth = FirebaseAuth.getInstance();
        frameLayout = findViewById(R.id.framelayout);
        bottomBar = findViewById(R.id.bottombar);
        // Makes newMessage the initially selected tab.
        bottomBar.setDefaultTab(R.id.newMessage);
        for (int i = 0; i < bottomBar.getTabCount(); i++) {
            // Centers each tab's content vertically. getTabCount bounds the loop, so every tab in
            // the layout is covered.
            bottomBar.getTabAtPosition(i).setGravity(Gravity.CENTER_VERTICAL);
        }

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Each selection builds a fresh fragment and replaces whatever is in the frame, so
                // a tab's fragment is not reused when the user switches back to it.
                switch (tabId) {
                    case R.id.inbox:
                        selectedTabId = R.id.inbox;
                        replace_fragment(new Inbox());
                        break;
                    case R.id.sent:
                        selectedTabId = R.id.sent;
                        replace_fragment(new Sent());
                        break;
                    case R.id.newMessage:
                        selectedTabId = R.id.newMessage;
                        replace_fragment(new NewMessage());
                        break;
                }
            }
        });
        // Needs a signed-in user. The query below selects that user's record by its id child, not
        // by its key.
        String uid = mAuth.getCurrentUser().getUid();

        linkQuery = FirebaseDatabase.getInstance().getReference("users").orderByChild("id").equalTo(uid);
        // The listener stays attached until onDestroy, so each change to the matching records
        // builds the short link again.
        linkListener = linkQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Reads the result as a map from record key to User. When nothing matches, the
                    // value is null, values() throws, the catch swallows it, and the stored link
                    // is left unchanged.
                    HashMap<String, User> newPost = snapshot.getValue(new GenericTypeIndicator<HashMap<String, User>>() {
                    });
                    List<User> newUsers = new ArrayList<>(newPost.values());

                    // One build starts per matching record. If several records match, whichever
                    // build completes last sets the link.
                    for (User u : newUsers) {
                        userName = u.getUserName();
                        FirebaseDynamicLinks.getInstance().createDynamicLink()
                                .setLongLink(Uri.parse("https://your-link-prefix.app.goo.gl?" +
                                        "link=https:deeplinks.example/" + userName + "/&apn=com.ixvifen.ashraf"))
                                .buildShortDynamicLink()
                                .addOnCompleteListener(MainActivity.this, new OnCompleteListener<ShortDynamicLink>() {
                                    @Override
                                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                        // A failed build leaves the previous short and preview
                                        // links in place.
                                        if (task.isSuccessful()) {
                                            shortLink = task.getResult().getShortLink();
                                            previewLink = task.getResult().getPreviewLink();
                                        }
                                    }
                                });
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    // Add UserName
    @Override
    protected void onStart() {
        super.onStart();
        // The uid is read again here because this listener is attached on each start, not only
        // once in onCreate.
        String uid = mAuth.getCurrentUser().getUid();
        Firebase myFirebaseRef = new Firebase("https://your-project-id.firebaseio.com/users/");
        // Watches this user's userName until onStop. An empty string sends the user to AddUserName
        // and closes this screen.
        userNameRef = myFirebaseRef.child(uid).child("userName");
        // This listener uses the older client, which is separate from the FirebaseDatabase
        // instance that the link query uses.
        userNameListener = userNameRef.addValueEventListener(new com.firebase.client.ValueEventListener() {
            @Override
            public void onDataChange(com.firebase.client.DataSnapshot dataSnapshot) {
                try {
                    // Only an exact empty string redirects. A missing node gives null, equals
                    // throws, and the catch swallows it, so no redirect happens.
                    if (dataSnapshot.getValue(String.class).equals("")) {
                        Intent i = new Intent(getApplicationContext(), AddUserName.class);
                        // Clearing the task drops this screen from the back stack before
                        // AddUserName opens.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detached while the activity is stopped, so a change to the name cannot start AddUserName
        // from the background.
        userNameRef.removeEventListener(userNameListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the attach in onCreate. Without it, the query keeps triggering link builds
        // after this activity is gone.
        linkQuery.removeEventListener(linkListener);
    }

    //Show Popup
    public void showMenu(View v) {
        // Wraps the application context in the OptionMenu theme so that the popup is styled from
        // it.
        Context contextWrapper = new ContextThemeWrapper(getApplicationContext(), R.style.OptionMenu);
        PopupMenu popupMenu = new PopupMenu(contextWrapper, v);
        // Inflates the same menu resource as the action bar. Items not handled below, such as
        // share, do nothing here but still return true.
        popupMenu.getMenuInflater().inflate(R.menu.main, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i;
                switch (item.getItemId()) {
                    case R.id.copy:
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // If no link has been built yet, shortLink is null and toString
                            // throws. The catch swallows it, so nothing is copied and no toast
                            // appears.
                            ClipData clip = ClipData.newPlainText(getString(R.string.Build), shortLink.toString());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.copied), Toast.LENGTH_SHORT).show();

                        } catch (Exception ex) {

                        }
                        break;
                    case R.id.logout:
                        mAuth.signOut();
                        // Cleared so that the next user to sign in cannot share or copy this
                        // user's link.
                        shortLink = null;
                        i = new Intent(getApplicationContext(), ToEnter.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                        // Also logs out of the login manager, after ToEnter has been started and
                        // this activity finished.
                        LoginManager.getInstance().logOut();
                        break;
                    case R.id.profile:
                        i = new Intent(getApplicationContext(), Profile.class);
                        startActivity(i);
                        break;

                }
                return true;
            }
        });
        popupMenu.show();
    }

    //To replace Fragment
    public void replace_fragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in the frame. The transaction is not added to the
        // back stack, so Back does not step through earlier tabs.
        transaction.replace(R.id.framelayout, fragment);
        // commit is asynchronous: the swap takes place on a later pass of the main thread.
        transaction.commit();
    }

    // Copy or Share
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.share:
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the Build string, a newline, then the link. Before any link
                // is built, string concatenation writes the word null in its place.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.this.getApplicationContext().getString(R.string.Build) + "\n" + shortLink);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            case R.id.copy:
                // Behaves like the popup's copy item: without a built link, it silently does
                // nothing.
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.Build), shortLink.toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.copied), Toast.LENGTH_SHORT).show();

                } catch (Exception ex) {

                }
                return true;
            case R.id.logout:
                // Same sequence as the popup's logout: sign out, clear the link, restart at
                // ToEnter on a cleared task, then log out of the login manager.
                mAuth.signOut();
                shortLink = null;
                i = new Intent(getApplicationContext(), ToEnter.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                LoginManager.getInstance().logOut();
                return true;
            case R.id.profile:
                i = new Intent(getApplicationContext(), Profile.class);
                startActivity(i);
                return true;
            default:
                // Items this switch does not handle go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    // To get link
    public static String generateDeepLink(Activity activity, final String username) {

        // Starts a short-link build that, on success, overwrites the shared static links. The
        // build is scoped to the given activity, so it is dropped if that activity stops first.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse("https://your-link-prefix.app.goo.gl?" +
                        "link=https:deeplinks.example/" + username + "/&apn=com.ixvifen.ashraf"))
                .buildShortDynamicLink()
                .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            shortLink = task.getResult().getShortLink();
                            previewLink = task.getResult().getPreviewLink();
                        }
                    }
                });

        // Returns the long link straight away rather than the short one, which arrives only later
        // through the static fields.
        return "https://your-link-prefix.app.goo.gl?link=https:deeplinks.example/" + username + "/&apn=com.ixvifen.ashraf";
    }


}
