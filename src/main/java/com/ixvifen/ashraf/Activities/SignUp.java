/*
 * Runs the sign-up screen: it checks the form locally, then reads the "usersNames" node once in
 * Firebase Realtime Database to see whether the lowercased username is already a key. Only when
 * the name is free does it create a Firebase Auth account from the email and password. When the
 * account is created, it writes a user record under "users/<uid>" and a username index entry under
 * "usersNames/<username>", then opens MainActivity as a fresh task. The `user` field is filled by
 * setUpUser just before account creation and is read back in the auth callback, so those two steps
 * depend on running in that order.
 */
package com.ixvifen.ashraf.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Models.User;
import com.ixvifen.ashraf.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

public class SignUp extends AppCompatActivity {
    private EditText etxtName;
    private EditText etxtUserName;
    private EditText etxtEmail;
    private EditText etxtPassword;
    private EditText etxtConfirmPassword;
    private TextView txtSignUp;
    /**
     * Database handle used for the two writes in saveNewUser; the username check in onCreate asks
     * getInstance() for its own.
     */
    private FirebaseDatabase mRef = FirebaseDatabase.getInstance();
    private ImageView imgDone;
    private FirebaseAuth mAuth;
    /**
     * Holds the form values captured when account creation starts; onAuthenticationSucess reads
     * them after the asynchronous auth call returns.
     */
    private User user;
    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.titleSignUp));
        // Changes the process-wide default locale, so the argument-less toLowerCase() calls below
        // use English case rules.
        Locale.setDefault(new Locale("en", "US"));
        mAuth = FirebaseAuth.getInstance();
        //initialize views
        etxtName = this.findViewById(R.id.etxtFullName);
        etxtUserName = this.findViewById(R.id.etxtUserName);
        etxtEmail = this.findViewById(R.id.etxtEmail);
        etxtPassword = this.findViewById(R.id.etxtPassword);
        etxtConfirmPassword = this.findViewById(R.id.etxtCPassword);
        txtSignUp = this.findViewById(R.id.txtSignUp);
        imgDone = this.findViewById(R.id.imgDone);


        // Only a form that passes validateForm triggers the database read; otherwise the field
        // errors set during validation are all that happens.
        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm())
                    //check if the username is taken
                {
                    DatabaseReference users = FirebaseDatabase.getInstance().getReference()
                            .child("usersNames");

                    // Reads the whole usersNames node once and does not keep listening, so a name
                    // taken after this read is not seen.
                    users.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            try {
                                //usernames are stored in lower case
                                if (snapshot.child(etxtUserName.getText().toString().toLowerCase()).exists()) {

                                    // A taken name stops the flow here: no account is created and
                                    // the done icon is hidden.
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.takenUserName), Toast.LENGTH_SHORT).show();
                                    imgDone.setVisibility(View.GONE);
                                } else {
                                    imgDone.setVisibility(View.VISIBLE);
                                    // Email and password are read from the fields again at
                                    // callback time rather than from validation.
                                    createNewAccount(etxtEmail.getText().toString(), etxtPassword.getText().toString());
                                }
                            } catch (Exception e) {
                                // Any exception thrown while looking up the name ends the attempt
                                // with the username error toast.
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.WrongUsername), Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            //error
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                            imgDone.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the form into `user`; the username is lowercased to match the key format that the
     * availability check tests. Gender and phone start empty, and the picture starts as a fixed
     * default image address.
     */
    protected void setUpUser() {
        user = new User();
        user.setName(etxtName.getText().toString());
        user.setEmail(etxtEmail.getText().toString());
        user.setPassword(etxtPassword.getText().toString());
        user.setUserName(etxtUserName.getText().toString().toLowerCase());
        user.setGender("");
        user.setPhoneNumber("");
        user.setProfilePic("https://png.icons8.com/material/50/000000/user.png");

    }

    /**
     * Calls setUpUser before the async call so `user` is ready when the callback runs; passing
     * `this` ties the listener to the activity's lifecycle.
     */
    private void createNewAccount(String email, String password) {
        setUpUser();
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Every failure gives the same email toast, whatever its cause.
                        if (!task.isSuccessful()) {
                            Toast.makeText(SignUp.this, getApplicationContext().getString(R.string.WrongEmail), Toast.LENGTH_SHORT).show();
                        } else {
                            // The new account's uid becomes the key of both stored records.
                            onAuthenticationSucess(task.getResult().getUser());
                        }
                    }
                });
    }

    /**
     * Forwards the auth uid and the captured form values; phone and gender are the empty strings
     * set in setUpUser.
     */
    private void onAuthenticationSucess(FirebaseUser mUser) {

        // The password stays with Firebase Auth; the user record keeps none.
        saveNewUser(mUser.getUid(), user.getName(), user.getUserName(), user.getPhoneNumber(), user.getEmail(), null,
                user.getGender(), user.getProfilePic());
    }

    /**
     * Both setValue writes are started without waiting for their results before navigation. For
     * uid "u1" and username "alice", it writes the full record to users/u1 and an entry holding id
     * and username to usersNames/alice.
     */
    private void saveNewUser(String userId, String name, String userName, String phone, String email, String password, String gender
            , String profilePic) {
        // Builds a share link string that embeds the username and stores it on the user record.
        String deep = "https://links.example?link=https:inbox.example/" + userName + "/&apn=com.ixvifen.ashraf";

        User user = new User(userId, name, userName, phone, email, password, gender, profilePic, deep);
        // The index entry keeps only id and username; its key is what the sign-up check looks up.
        User userNames = new User(userId, userName);
        DatabaseReference users = mRef.getReference("users");
        users.child(userId).setValue(user);

        DatabaseReference usersName = mRef.getReference("usersNames");
        usersName.child(userName).setValue(userNames);

        Intent i = new Intent(SignUp.this, MainActivity.class);
        // Clearing the task means Back from MainActivity does not return to sign-up; finish() also
        // ends this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(i);
        finish();
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once; each
     * passing field has its old error cleared.
     */
    private boolean validateForm() {
        boolean valid = true;

        String name = etxtName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            etxtName.setError("Required.");
            valid = false;
        } else {
            etxtName.setError(null);
        }
        String userNameValue = etxtUserName.getText().toString();
        if (TextUtils.isEmpty(userNameValue)) {
            etxtUserName.setError("Required.");
            valid = false;
        } else if (userNameValue.matches(".*[/.#$\\[\\]].*")) {
            // The name is a database key, so it may not hold a path separator or a reserved character.
            etxtUserName.setError("No . # $ [ ] or /");
            valid = false;
        } else {
            etxtUserName.setError(null);
        }

        String userEmail = etxtEmail.getText().toString();
        if (TextUtils.isEmpty(userEmail)) {
            etxtEmail.setError("Required.");
            valid = false;
        } else {
            etxtEmail.setError(null);
        }

        String userPassword = etxtPassword.getText().toString();
        // The length check alone already rejects an empty password; "abc1234" has 7 characters and
        // fails, while "abc12345" passes.
        if (TextUtils.isEmpty(userPassword) || userPassword.length() < 8) {
            etxtPassword.setError("Password at least 8 character");
            valid = false;
        } else {
            etxtPassword.setError(null);
        }
        String userPasswordConfirm = etxtConfirmPassword.getText().toString();
        // An exact, case-sensitive comparison, so "Secret12" and "secret12" do not match.
        if (!userPasswordConfirm.equals(userPassword)) {
            etxtConfirmPassword.setError("Wrong");
            valid = false;
        } else {
            etxtConfirmPassword.setError(null);
        }

        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The action-bar up arrow behaves like Back, and returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Creates one indeterminate dialog on first use and shows the same one on later calls.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Loading");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
