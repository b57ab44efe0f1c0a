/*
 * Composes and sends a new message to the username passed in the intent. On send, validateForm
 * requires both text fields to be filled. A single read of the whole "usersNames" node then checks
 * that the typed username exists and gives the receiver's id. On a match, the code builds a
 * Message under messages/<key> and a MessageReply under reply/<same key>, optionally with a delay
 * of 1 to 7 days picked in a spinner. It then clears the form and restarts the app at ToEnter in a
 * fresh task.
 */
package com.ixvifen.ashraf.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.Models.MessageReply;
import com.ixvifen.ashraf.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewMessageUrl extends AppCompatActivity {
    private EditText etxtReceiverUN;
    private EditText etxtMessage;

    private TextView txtSend;
    private Message message;
    private CheckBox checkReplay;
    private CheckBox checkAnon;
    private CheckBox checkSetDate;

    private FirebaseDatabase mRef = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth;

    /**
     * Day-level date string in the form dd-MMM-yyyy, written into the Message.
     */
    private String date;
    /**
     * These start at true and false and are written into both records as they stand when sending.
     */
    private boolean anon = true;
    private boolean doNotReply = false;
    private boolean setDate;
    /**
     * Number of days of delay, kept as a string from "0" to "7".
     */
    private String duration = "0";
    private Spinner spinDays;
    private String userName = "";
    private GoogleApiClient mGoogleApiClient;
    private MessageReply reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message_url);
        Locale.setDefault(new Locale("en", "US"));

        spinDays = findViewById(R.id.spinDays);
        // The day picker is hidden until checkSetDate is ticked; the click listener below toggles
        // it.
        spinDays.setVisibility(View.GONE);

        checkSetDate = findViewById(R.id.checkSetDate);
        etxtReceiverUN = findViewById(R.id.etxtReceiverUN);
        etxtMessage = findViewById(R.id.etxtMessage);
        checkAnon = findViewById(R.id.CheckAnon);
        checkReplay = findViewById(R.id.checkReplay);
        txtSend = findViewById(R.id.txtSend);

        mAuth = FirebaseAuth.getInstance();

        // Both boxes start ticked on this screen, but they are cleared after a successful send.
        checkAnon.setChecked(true);
        checkReplay.setChecked(true);

        // Prefills the receiver field with the username this screen was opened for.
        userName = getIntent().getStringExtra("userName");
        etxtReceiverUN.setText(userName);

        checkSetDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkSetDate.isChecked()) {
                    spinDays.setVisibility(View.VISIBLE);
                } else {
                    spinDays.setVisibility(View.GONE);
                }
            }
        });

        // Shows a Send key on the keyboard, and the editor listener below routes it to the send
        // button's click handler.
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
                    // Reads the entire usernames index once. Each key is a username, and each
                    // entry has an "id" child.
                    final DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("usersNames");

                    users.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                // The typed text is used as a child key, so only an exact,
                                // case-sensitive match counts. A name with characters that
                                // Firebase paths forbid makes child() throw, which the catch
                                // reports as a wrong username.
                                if (dataSnapshot.child(etxtReceiverUN.getText().toString()).exists()) {
                                    Date c = Calendar.getInstance().getTime();

                                    System.out.println("Current time => " + c);

                                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                                    SimpleDateFormat dfs = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                                    // d is moved forward by the chosen delay, while f stays at the
                                    // current time for the reply's timestamp.
                                    Calendar d = Calendar.getInstance();
                                    Calendar f = Calendar.getInstance();
                                    d.setTime(c);
                                    f.setTime(c);

                                    if (checkSetDate.isChecked()) {
                                        setDate = true;

                                        // Matches the spinner's English labels exactly; for
                                        // example, "3 days" gives duration "3" and date three days
                                        // ahead formatted as dd-MMM-yyyy. If no label matches,
                                        // duration and date keep the values they already held.
                                        if (spinDays.getSelectedItem().toString().equals("1 day")) {
                                            duration = "1";
                                            d.add(Calendar.DATE, 1);
                                            date = df.format(d.getTime());
                                        } else if (spinDays.getSelectedItem().toString().equals("2 days")) {
                                            duration = "2";
                                            d.add(Calendar.DATE, 2);
                                            date = df.format(d.getTime());
                                        } else if (spinDays.getSelectedItem().toString().equals("3 days")) {
                                            duration = "3";
                                            d.add(Calendar.DATE, 3);
                                            date = df.format(d.getTime());
                                        } else if (spinDays.getSelectedItem().toString().equals("4 days")) {
                                            duration = "4";
                                            d.add(Calendar.DATE, 4);
                                            date = df.format(d.getTime());
                                        } else if (spinDays.getSelectedItem().toString().equals("5 days")) {
                                            duration = "5";
                                            d.add(Calendar.DATE, 5);
                                            date = df.format(d.getTime());
                                        } else if (spinDays.getSelectedItem().toString().equals("6 days")) {
                                            duration = "6";
                                            d.add(Calendar.DATE, 6);
                                            date = df.format(d.getTime());
                                        } else if (spinDays.getSelectedItem().toString().equals("7 days")) {
                                            duration = "7";
                                            d.add(Calendar.DATE, 7);
                                            date = df.format(d.getTime());
                                        }
                                    } else {
                                        // Without a delay, the message carries duration "0" and
                                        // today's date.
                                        duration = "0";
                                        date = df.format(d.getTime());
                                    }

                                    // The receiver's user id, stored under
                                    // usersNames/<username>/id.
                                    String receiverId = (String) dataSnapshot.child(etxtReceiverUN.getText().toString()).child("id").getValue();

                                    final DatabaseReference messagesRef = mRef.getReference("messages");
                                    final DatabaseReference replyRef = mRef.getReference("reply");
                                    // push() creates a unique key on the device. The lowercased
                                    // key names both the message node and its first reply node,
                                    // which keeps the two linked.
                                    String id = messagesRef.push().getKey().toLowerCase();
                                    // The sender is always stored as "000". The last argument is d
                                    // formatted as yyyy/MM/dd HH:mm:ss, so it includes any chosen
                                    // delay.
                                    message = new Message(id, "000", receiverId, etxtMessage.getText().toString(), anon, doNotReply, setDate, duration, date, false, dfs.format(d.getTime()));
                                    // The message id doubles as this reply's push id. The receiver
                                    // id is looked up again, and the timestamp uses f, the
                                    // undelayed current time.
                                    reply = new MessageReply(id, id, receiverId, (String) dataSnapshot.child(etxtReceiverUN.getText().toString()).child("id").getValue(), etxtMessage.getText().toString(), anon, doNotReply, setDate, duration, dfs.format(f.getTime()), true);
                                    // The two writes are issued separately, and completion of
                                    // neither is awaited here.
                                    messagesRef.child(id).setValue(message);
                                    replyRef.child(id).setValue(reply);

                                    etxtReceiverUN.setText("");
                                    etxtMessage.setText("");
                                    // The boxes are cleared rather than reset to their ticked
                                    // start state; this screen finishes right after anyway.
                                    checkAnon.setChecked(false);
                                    checkReplay.setChecked(false);
                                    checkSetDate.setChecked(false);
                                    spinDays.setVisibility(View.GONE);

                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(NewMessageUrl.this, ToEnter.class);
                                    // Clears the existing task so that Back from ToEnter does not
                                    // return to this form.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.WrongUsername), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Any exception in the lookup or the writes is reported as a wrong
                                // username.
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
     * Checks both fields on every call so that both errors can show at once. Text made only of
     * spaces counts as filled.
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
