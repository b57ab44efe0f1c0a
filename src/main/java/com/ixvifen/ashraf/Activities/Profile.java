/*
 * Loads the signed-in user's record once onCreate has bound its four views, and keeps the screen
 * in step with it: a value listener on users/<uid> runs with the current data and again after each
 * change. Each run maps the snapshot onto User, fills the name, username and email, and has Glide
 * draw the picture through CircleTransform. An exception in that run and a cancelled read both end
 * in the same toast. The up arrow in the toolbar acts as back.
 */
package com.ixvifen.ashraf.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Models.User;
import com.ixvifen.ashraf.R;
import com.ixvifen.ashraf.others.CircleTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

/**
 * Shows the signed-in user's record, users/<uid>: picture, full name, username and email.
 */
public class Profile extends AppCompatActivity {
    private ImageView imgProfile;
    private TextView txtFullName;
    private TextView txtUserName;
    private TextView txtEmail;
    /**
     * Read when the object is built; onCreate needs a user signed in by then, because it calls
     * getUid on getCurrentUser() without a check.
     */
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.titleProfile));
        // Sets the default for the whole process, so later date and number formatting anywhere in
        // the app uses US English.
        Locale.setDefault(new Locale("en", "US"));

        imgProfile = findViewById(R.id.imgProfile);
        txtFullName = findViewById(R.id.txtFullName);
        txtUserName = findViewById(R.id.txtUserName);
        txtEmail = findViewById(R.id.txtEmail);

        String uid = mAuth.getCurrentUser().getUid();
        // Unlike a single read, this listener runs again after each change to the record while it
        // stays attached.
        FirebaseDatabase.getInstance().getReference("users").child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing record gives a null User, so the first getter throws and the catch
                // shows the toast instead of ending the app.
                try {
                    User user = dataSnapshot.getValue(User.class);
                    txtFullName.setText(user.getName());
                    // A username stored as "omar" shows as "@omar", which LinkTest expects.
                    txtUserName.setText("@" + user.getUserName());
                    txtEmail.setText(user.getEmail());
                    Glide.with(Profile.this)
                            .load(user.getProfilePic())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .bitmapTransform(new CircleTransform(Profile.this))
                            .into(imgProfile);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The arrow enabled in onCreate arrives as android.R.id.home; any other item falls through
        // to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
