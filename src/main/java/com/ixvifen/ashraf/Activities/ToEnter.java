/*
 * Routes each launch before any layout is set: onCreate checks for a signed-in user first, then
 * for an incoming link, and only when both are absent inflates the sign-in form. Both early exits
 * start the next screen, finish this one and return, so the form and its listeners are never built
 * on those paths. On the form, the sign-in button runs validateForm and then an asynchronous email
 * and password sign-in. A successful sign-in replaces the whole task with MainActivity, while
 * sign-up and forgot-password open on top of this screen.
 */
package com.ixvifen.ashraf.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

/**
 * The launcher. A signed-in user goes on to MainActivity; anyone else signs in here, or goes on to
 * SignUp or ForgotPassword. Opened with a profile link, it passes the link on: to MainActivity when
 * signed in, else its username to NewMessageUrl.
 */
public class ToEnter extends AppCompatActivity {
    private EditText etxtEmail;
    private EditText etxtPassword;
    private TextView txtSignIn;
    private TextView txtSignUp;
    private TextView txtForgotPassword;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale.setDefault(new Locale("en", "US"));
        mAuth = FirebaseAuth.getInstance();
        // Null for a plain launch, in which case setData below gives MainActivity no data either.
        Uri link = getIntent().getData();

        if (mAuth.getCurrentUser() != null) {
            // NewMessage reads the link, if any, as the invitation.
            Intent i = new Intent(ToEnter.this, MainActivity.class);
            i.setData(link);
            startActivity(i);
            // Finishing keeps this screen out of the back stack, and the return skips the layout
            // and listeners below.
            finish();
            return;
        }
        if (link != null) {
            // Same reading as NewMessage's: ".../ali/" gives "ali".
            String deepLink = link.toString();
            deepLink = deepLink.substring(0, deepLink.length() - 1);
            Intent i = new Intent(ToEnter.this, NewMessageUrl.class);
            // After the trailing slash is cut, ".../sara/" becomes ".../sara", and the text after
            // the last slash, "sara", is passed under the extra key "userName".
            i.putExtra("userName", deepLink.substring(deepLink.lastIndexOf("/") + 1));
            startActivity(i);
            finish();
            return;
        }

        setContentView(R.layout.activity_to_enter);
        etxtEmail = findViewById(R.id.etxtEmail);
        etxtPassword = findViewById(R.id.etxtPassword);
        txtSignIn = findViewById(R.id.txtSignIn);
        txtSignUp = findViewById(R.id.txtSignUp);
        txtForgotPassword = findViewById(R.id.txtForgotPassword);

        txtSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields are flagged in place and no sign-in request is sent.
                if (validateForm()) {
                    mAuth.signInWithEmailAndPassword(etxtEmail.getText().toString(), etxtPassword.getText().toString())
                            .addOnCompleteListener(ToEnter.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        Intent i = new Intent(ToEnter.this, MainActivity.class);
                                        // Clearing the task means back from MainActivity leaves
                                        // the app instead of returning to this form.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        // Every failure, a wrong password or an unknown email
                                        // alike, shows this one message.
                                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.WrongEmail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });

        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is not finished, so back from SignUp returns to the form.
                startActivity(new Intent(ToEnter.this, SignUp.class));
            }
        });

        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ToEnter.this, ForgotPassword.class));
            }
        });
    }

    /**
     * Checks both fields even after the first fails, so both errors show at once, and
     * setError(null) clears a message left by an earlier attempt. TextUtils.isEmpty only tests for
     * length zero, so a field of spaces passes.
     */
    private boolean validateForm() {
        boolean valid = true;

        String email = etxtEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            etxtEmail.setError("Required.");
            valid = false;
        } else {
            etxtEmail.setError(null);
        }
        String password = etxtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            etxtPassword.setError("Required.");
            valid = false;
        } else {
            etxtPassword.setError(null);
        }
        return valid;
    }
}
