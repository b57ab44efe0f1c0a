/*
 * Sends a password reset email to the typed address and reports the outcome in a toast. A tap on
 * send passes the raw text to sendPasswordResetEmail. The completion listener then shows either
 * the sent message or the wrong-email message.
 */
package com.ixvifen.ashraf.Activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

public class ForgotPassword extends AppCompatActivity {
    private EditText etxtUserEmail;
    private TextView txtSend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        etxtUserEmail = findViewById(R.id.etxtUserEmail);
        txtSend = findViewById(R.id.txtSend);
        // Sets the default locale to US English, as the other activities do.
        Locale.setDefault(new Locale("en", "US"));

        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An exception thrown while the request is being started, rather than reported
                // through the task, gets the same wrong-email toast.
                try {
                    FirebaseAuth.getInstance()
                            .sendPasswordResetEmail(etxtUserEmail.getText().toString())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Every failure, whatever its cause, shows the same
                                    // wrong-email message.
                                    if (task.isSuccessful()) {

                                        Toast.makeText(getApplicationContext(), getApplication().getString(R.string.sendEmail), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.WrongEmail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } catch (Exception ex) {

                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.WrongEmail), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
}
