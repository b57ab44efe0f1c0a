/*
 * Lets the signed-in user choose a user name, checks that it is free, then saves it and moves on
 * to ToEnter. A tap on the next button runs validateForm, then reads the whole usersNames node
 * once and looks for a child keyed by the lowercased name. If no such child exists, it merges the
 * name and a deep link into users/uid, writes a User entry under usersNames keyed by the name, and
 * starts ToEnter on a cleared task. The uid comes from a field set when the object is built, so a
 * user must be signed in before this activity is created.
 */
package com.ixvifen.ashraf.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Models.User;
import com.ixvifen.ashraf.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;

public class AddUserName extends AppCompatActivity {
    private EditText etxtUserName;
    private TextView txtNextBtn;
    private ImageView imgDone;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Read once, before onCreate runs. It is the key for the users record and the id stored in the
     * User entry.
     */
    private String uid = mAuth.getCurrentUser().getUid();
    private FirebaseDatabase mRef = FirebaseDatabase.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_user_name);

        getSupportActionBar().setTitle("Set Your User Name");
        // toLowerCase() below uses the default locale, so pinning it to US English gives the same
        // keys on every device. For example, "I" becomes "i" and not a dotless i.
        Locale.setDefault(new Locale("en", "US"));
        etxtUserName = findViewById(R.id.etxtUserName);
        txtNextBtn = findViewById(R.id.txtNextBtn);
        imgDone = findViewById(R.id.imgDone);

        txtNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is read or written unless the name passes validateForm.
                if (validateForm()) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("usersNames");
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            try {
                                // The name is lowercased before this lookup and before every
                                // write. So "Ali" and "ali" map to the same key, and the second
                                // one is reported as taken.
                                if (snapshot.child(etxtUserName.getText().toString().toLowerCase()).exists()) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.takenUserName), Toast.LENGTH_SHORT).show();
                                    imgDone.setVisibility(View.GONE);
                                } else {
                                    // The done mark is shown only on this path. The taken and
                                    // cancelled paths hide it.
                                    imgDone.setVisibility(View.VISIBLE);
                                    User u = new User(uid, etxtUserName.getText().toString().toLowerCase());
                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    // Embeds the lowercased name in the same long-link pattern
                                    // that MainActivity builds and shortens.
                                    String deepLink = "https://your-link-prefix.app.goo.gl?link=https:deeplinks.example/" + etxtUserName.getText().toString().toLowerCase() + "/&apn=com.ixvifen.ashraf";
                                    result.put("userName", etxtUserName.getText().toString().toLowerCase());
                                    result.put("deepLink", deepLink);
                                    // updateChildren merges only these two keys into the user's
                                    // record and leaves its other fields as they are. The write is
                                    // not awaited: navigation follows at once.
                                    FirebaseDatabase.getInstance().getReference().child("users").child(uid).updateChildren(result);
                                    DatabaseReference ref = mRef.getReference("usersNames");
                                    // Claims the name. Later lookups find this key and report the
                                    // name as taken.
                                    ref.child(etxtUserName.getText().toString().toLowerCase()).setValue(u);
                                    Intent i = new Intent(AddUserName.this, ToEnter.class);
                                    // Clearing the task means Back cannot return to this screen
                                    // after the name is saved.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                }

                            } catch (Exception ex) {
                                // An exception anywhere in the success path lands here. The toast
                                // is the only feedback, and the done mark keeps its current state.
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // The read was refused or cancelled, so nothing was written and the
                            // done mark is hidden.
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();

                            imgDone.setVisibility(View.GONE);

                        }
                    });

                }
            }
        });
    }

    /**
     * Rejects empty input, and a path separator or reserved character, since the text becomes a
     * database key as typed, apart from lowercasing.
     */
    private boolean validateForm() {
        boolean valid = true;

        String username = etxtUserName.getText().toString();
        // isEmpty covers null and zero length only. A name made only of spaces passes this check.
        if (TextUtils.isEmpty(username)) {
            etxtUserName.setError("Required.");
            valid = false;
        } else if (username.matches(".*[/.#$\\[\\]].*")) {
            etxtUserName.setError("No . # $ [ ] or /");
            valid = false;
        } else {
            // Clears an error left by an earlier failed attempt.
            etxtUserName.setError(null);
        }

        return valid;
    }
}
