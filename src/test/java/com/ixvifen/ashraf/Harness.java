/*
 * Base class that runs the app's screens under Robolectric. Before each test, fresh() resets the
 * auth and database singletons and makes AsyncTask background work run inline. Helpers seed
 * records (user, message, write), drive screens (start, open, follow, type, click, list) and read
 * results (next, opens, read, text, error, toast). Starts, clicks, reads and list layout drain the
 * main looper afterwards, so posted callbacks have run before a test asserts.
 */
package com.ixvifen.ashraf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.AuthReset;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReset;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.Models.User;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's screens under Robolectric over fresh stand-ins, as a user works them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Shared by every seeded account; its nine characters pass the eight-character minimum that
     * SignUp enforces.
     */
    static final String PASSWORD = "password1";

    @Before
    public void fresh() {
        DatabaseReset.run();
        AuthReset.run();
        // doInBackground runs on the calling thread, but results still reach the UI through the
        // main looper, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, Uri link) {
        // A null link leaves the intent without data, as a plain launch would.
        return open(new Intent(RuntimeEnvironment.getApplication(), screen).setData(link));
    }

    /** Starts the screen that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, and makes it visible.
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Intent next() {
        // Removes the intent it returns, so each started screen can be checked only once; returns
        // null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean opens(Class<?> screen) {
        Intent intent = next();
        return intent != null && screen.getName().equals(intent.getComponent().getClassName());
    }

    /** Starts the screen that the last one opened, with the intent it was given. */
    static <T extends Activity> T follow() {
        // If nothing was started, next() is null and open fails at getComponent.
        return open(next());
    }

    /** An account with its records as SignUp writes them; it is left signed in. */
    static String user(String name, String userName) {
        // The account must be created and signed in by the time this call returns, because the
        // next line reads its uid at once.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(userName + "@mail.example", PASSWORD);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The email is the username plus the shared test domain, and password and picture stay
        // null.
        write("users/" + uid, new User(uid, name, userName, "", userName + "@mail.example", null, "", null, null));
        write("usersNames/" + userName, new User(uid, userName));
        return uid;
    }

    static void signIn(String userName) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(userName + "@mail.example", PASSWORD);
    }

    static Message message(String id, String from, String to, String text, boolean anon, String dateToOpen, boolean seen, String dateSent) {
        // The three fields between anon and dateToOpen get the same fixed values, true, false and
        // "0", on every seeded message.
        Message message = new Message(id, from, to, text, anon, true, false, "0", dateToOpen, seen, dateSent);
        write("messages/" + id, message);
        return message;
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand out its snapshot, since it can only
        // capture effectively final locals.
        final DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Lets the listener fire; if it never does, the result is null.
        idle();
        return read[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Measures with 0, an unspecified size, then lays the list out at a fixed 480 by 2000 so
        // rows are bound. Without a layout the list has no view holders to find.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        idle();
        return list;
    }
}
