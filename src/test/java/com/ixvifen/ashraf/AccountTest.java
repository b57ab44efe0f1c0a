/*
 * Walks the account screens as a user would, through Harness: each test seeds accounts with
 * user(), starts ToEnter or MainActivity, and types and clicks. It then checks field errors, the
 * latest toast, the next started screen, and the users and usersNames nodes. Together the tests
 * require that usernames are stored lowercased and compared without regard to case, and that a
 * taken or badly formed name writes nothing. They also require that any failed sign-in or sign-up
 * shows the WrongEmail toast, and that logout signs out and clears the task.
 */
package com.ixvifen.ashraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.ixvifen.ashraf.Activities.AddUserName;
import com.ixvifen.ashraf.Activities.ForgotPassword;
import com.ixvifen.ashraf.Activities.MainActivity;
import com.ixvifen.ashraf.Activities.SignUp;
import com.ixvifen.ashraf.Activities.ToEnter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, sign up, forgot password, set username, log out. */
public class AccountTest extends Harness {
    /**
     * The field error expected for a username that holds a character Firebase database keys cannot
     * contain; a slash would otherwise nest a path.
     */
    static final String NAME_ERROR = "No . # $ [ ] or /";

    /**
     * Resolves a string resource, so the assertions follow the app's own strings rather than
     * copies of them.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsSignInWhenSignedOutAndMainWhenSignedIn() {
        // No account is signed in after fresh(), so the form shows and no other screen starts.
        ToEnter enter = start(ToEnter.class, null);
        assertEquals("Sign in", text(enter, R.id.txtSignIn));
        assertNull(next());

        // user() leaves Ali signed in, so the same launch now goes straight on to MainActivity.
        user("Ali", "ali");
        start(ToEnter.class, null);
        assertTrue(opens(MainActivity.class));
    }

    @Test
    public void signInChecksFieldsAndPassword() {
        user("Ali", "ali");
        // Signs out again; otherwise ToEnter would forward at once and build no form.
        FirebaseAuth.getInstance().signOut();
        ToEnter enter = start(ToEnter.class, null);

        click(enter, R.id.txtSignIn);
        // Both empty fields are flagged by one click.
        assertEquals("Required.", error(enter, R.id.etxtEmail));
        assertEquals("Required.", error(enter, R.id.etxtPassword));

        type(enter, R.id.etxtEmail, "ali@mail.example");
        type(enter, R.id.etxtPassword, "wrong-password");
        click(enter, R.id.txtSignIn);
        assertEquals(string(R.string.WrongEmail), toast());
        assertNull(next());

        type(enter, R.id.etxtPassword, PASSWORD);
        click(enter, R.id.txtSignIn);
        assertTrue(opens(MainActivity.class));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signUpWritesTheUserAndTheUsername() {
        click(start(ToEnter.class, null), R.id.txtSignUp);
        SignUp signUp = follow();
        type(signUp, R.id.etxtFullName, "Sara Ahmed");
        type(signUp, R.id.etxtUserName, "Sara");
        type(signUp, R.id.etxtEmail, "sara@mail.example");
        type(signUp, R.id.etxtPassword, PASSWORD);
        type(signUp, R.id.etxtCPassword, PASSWORD);
        click(signUp, R.id.txtSignUp);

        assertTrue(opens(MainActivity.class));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Typed as "Sara" and stored as "sara". The usersNames entry under that name points back
        // at the uid, and no password is written.
        assertEquals("sara", read("users/" + uid + "/userName").getValue());
        assertEquals("Sara Ahmed", read("users/" + uid + "/name").getValue());
        assertEquals(uid, read("usersNames/sara/id").getValue());
        assertNull(read("users/" + uid + "/password").getValue());
    }

    @Test
    public void signUpRejectsBadFormsTakenNamesAndBadEmails() {
        user("Ali", "ali");
        FirebaseAuth.getInstance().signOut();
        click(start(ToEnter.class, null), R.id.txtSignUp);
        SignUp signUp = follow();

        // An empty name, a five-character password and a different confirmation: one click shows
        // all three errors.
        type(signUp, R.id.etxtPassword, "short");
        type(signUp, R.id.etxtCPassword, "other");
        click(signUp, R.id.txtSignUp);
        assertEquals("Required.", error(signUp, R.id.etxtFullName));
        assertEquals("Password at least 8 character", error(signUp, R.id.etxtPassword));
        assertEquals("Wrong", error(signUp, R.id.etxtCPassword));

        type(signUp, R.id.etxtFullName, "Ali Two");
        // Differs from the stored "ali" only in case, and must still count as taken.
        type(signUp, R.id.etxtUserName, "ALI");
        type(signUp, R.id.etxtEmail, "ali2@mail.example");
        type(signUp, R.id.etxtPassword, PASSWORD);
        type(signUp, R.id.etxtCPassword, PASSWORD);
        click(signUp, R.id.txtSignUp);
        assertEquals(string(R.string.takenUserName), toast());

        // Rejected in the form before any lookup.
        type(signUp, R.id.etxtUserName, "ali/two");
        click(signUp, R.id.txtSignUp);
        assertEquals(NAME_ERROR, error(signUp, R.id.etxtUserName));

        type(signUp, R.id.etxtUserName, "ali2");
        // The email already belongs to Ali, so account creation fails, and the username must not
        // be claimed either.
        type(signUp, R.id.etxtEmail, "ali@mail.example");
        click(signUp, R.id.txtSignUp);
        assertEquals(string(R.string.WrongEmail), toast());
        assertNull(next());
        assertNull(read("usersNames/ali2").getValue());
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownEmails() {
        user("Ali", "ali");
        FirebaseAuth.getInstance().signOut();
        click(start(ToEnter.class, null), R.id.txtForgotPassword);
        ForgotPassword forgot = follow();

        type(forgot, R.id.etxtUserEmail, "ali@mail.example");
        click(forgot, R.id.txtSend);
        assertEquals(string(R.string.sendEmail), toast());

        type(forgot, R.id.etxtUserEmail, "nobody@mail.example");
        click(forgot, R.id.txtSend);
        assertEquals(string(R.string.WrongEmail), toast());

        // An empty email must give exactly one more toast, and it must be the WrongEmail one.
        int toasts = ShadowToast.shownToastCount();
        type(forgot, R.id.etxtUserEmail, "");
        click(forgot, R.id.txtSend);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.WrongEmail), toast());
    }

    @Test
    public void emptyUserNameLeadsToAddUserName() {
        // Sara is added last, so she is the one signed in; uid keeps Ali's id to show that his
        // entry stays untouched.
        String uid = user("Ali", "ali");
        user("Sara", "sara");
        // An empty username in the record sends MainActivity on to AddUserName.
        write("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/userName", "");
        start(MainActivity.class, null);
        AddUserName add = follow();

        // Clashes with "ali" once case is ignored.
        type(add, R.id.etxtUserName, "Ali");
        click(add, R.id.txtNextBtn);
        assertEquals(string(R.string.takenUserName), toast());
        assertNull(next());

        type(add, R.id.etxtUserName, "ali/sara");
        click(add, R.id.txtNextBtn);
        assertEquals(NAME_ERROR, error(add, R.id.etxtUserName));
        // The slash must not have created a nested entry under ali.
        assertNull(read("usersNames/ali/sara").getValue());

        type(add, R.id.etxtUserName, "Sara2");
        click(add, R.id.txtNextBtn);
        String sara = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("sara2", read("users/" + sara + "/userName").getValue());
        assertEquals(sara, read("usersNames/sara2/id").getValue());
        assertEquals(uid, read("usersNames/ali/id").getValue());
        // Opens the screen AddUserName started, which must in turn start MainActivity.
        follow();
        assertTrue(opens(MainActivity.class));
    }

    @Test
    public void logoutSignsOutAndStartsAFreshToEnter() {
        user("Ali", "ali");
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.logout);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent intent = next();
        assertEquals(ToEnter.class.getName(), intent.getComponent().getClassName());
        // Exactly these two flags, so nothing from the old task stays below the new ToEnter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(main.isFinishing());
    }
}
