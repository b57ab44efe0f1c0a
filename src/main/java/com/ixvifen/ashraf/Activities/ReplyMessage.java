/*
 * Sends a reply to an existing message. onCreate reads the replied-to username, the original
 * message's anonymity and the message id from the intent. It shows either the username or an
 * "Anonymous" label in a locked recipient field. On send, a single read of "usersNames" turns the
 * username into the recipient's id. A MessageReply is then written under reply/<new push key>,
 * linked to the message by messageId, and the same timestamp is written to the message's dateSent.
 * The screen finally restarts the app at MainActivity.
 */
package com.ixvifen.ashraf.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Models.MessageReply;
import com.ixvifen.ashraf.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ReplyMessage extends AppCompatActivity {
    private EditText etxtReceiverUN;
    private EditText etxtMessage;
    private TextView txtSend;
    private MessageReply message;
    private CheckBox checkAnon;

    private FirebaseDatabase mRef = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth;

    private String date;
    /**
     * Becomes true at send time if the box is ticked, and nothing here sets it back to false.
     */
    private boolean anon = false;
    private boolean doNotReply = false;
    private boolean setDate = false;
    private String duration = "0";
    private String replyUn;
    /**
     * Whether the message being answered was sent anonymously; it only decides what the recipient
     * field shows and whether the box starts ticked.
     */
    private boolean originalAnon;
    /**
     * Key of the message under "messages" that this reply belongs to.
     */
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_message);

        // Replaces the standard action bar title with the custom abs_layout view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getSupportActionBar().setCustomView(R.layout.abs_layout);
        Locale.setDefault(new Locale("en", "US"));

        etxtReceiverUN = findViewById(R.id.etxtReceiverUN);
        etxtMessage = findViewById(R.id.etxtMessage);
        checkAnon = findViewById(R.id.CheckAnon);
        txtSend = findViewById(R.id.txtSend);

        mAuth = FirebaseAuth.getInstance();

        replyUn = getIntent().getStringExtra("replyUN");
        originalAnon = getIntent().getBooleanExtra("anon", false);
        messageId = getIntent().getStringExtra("id");

        // The recipient is hidden behind the "Anonymous" label, but replyUn is still what the send
        // handler looks up.
        if (originalAnon) {
            etxtReceiverUN.setText(getApplicationContext().getString(R.string.Anonymous));
            checkAnon.setChecked(true);
        } else {
            etxtReceiverUN.setText(replyUn);
        }

        // The recipient field is fixed; it is read only by validateForm's non-empty check.
        etxtReceiverUN.setEnabled(false);

        etxtMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
        etxtMessage.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etxtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    txtSend.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        txtSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    // Requires a signed-in user; this uid is stored as the reply's sender.
                    final String uid = mAuth.getCurrentUser().getUid();
                    final DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("usersNames");

                    users.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                Date c = Calendar.getInstance().getTime();
                                System.out.println("Current time => " + c);

                                if (checkAnon.isChecked()) {
                                    anon = true;
                                }

                                // A fixed-width yyyy/MM/dd HH:mm:ss string, shared by the new
                                // reply and the message's dateSent so both carry the same instant.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Calendar d = Calendar.getInstance();
                                d.setTime(c);
                                date = df.format(d.getTime());

                                final DatabaseReference messagesRef = mRef.getReference("reply");
                                String pushid = messagesRef.push().getKey().toLowerCase();
                                // The recipient id comes from usersNames/<replyUn>/id. If the
                                // lookup or the construction throws, the catch shows the
                                // wrong-username toast. The last argument is false here, whereas
                                // NewMessageUrl passes true for the first reply it creates.
                                message = new MessageReply(messageId, pushid, uid, (String) dataSnapshot.child(replyUn).child("id").getValue(), etxtMessage.getText().toString(), anon, doNotReply, setDate, duration, date, false);
                                messagesRef.child(pushid).setValue(message);

                                // Merges only dateSent into the original message and leaves its
                                // other fields untouched.
                                HashMap result = new HashMap();
                                result.put("dateSent", date);
                                FirebaseDatabase.getInstance().getReference().child("messages").child(messageId).updateChildren(result);

                                etxtReceiverUN.setText("");
                                etxtMessage.setText("");
                                checkAnon.setChecked(false);

                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
                                // Starts MainActivity in a cleared task, which also removes this
                                // screen from the back stack without calling finish().
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } catch (Exception e) {
                                // Any exception from the lookup, the model constructor or the
                                // writes is reported as a wrong username.
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.WrongUsername), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The recipient field is prefilled and locked, so it is empty only when it was opened without
     * a username for a message that was not anonymous. Text made only of spaces counts as filled.
     */
    private boolean validateForm() {
        boolean valid = true;

        String username = etxtReceiverUN.getText().toString();
        if (TextUtils.isEmpty(username)) {
            etxtReceiverUN.setError("Required.");
            valid = false;
        } else {
            etxtReceiverUN.setError(null);
        }
        String message = etxtMessage.getText().toString();
        if (TextUtils.isEmpty(message)) {
            etxtMessage.setError("Required.");
            valid = false;
        } else {
            etxtMessage.setError(null);
        }
        return valid;
    }
}
