/*
 * Lets the signed-in user write a message to another user by user name and send it. A send first
 * checks that both fields are filled, then reads the whole usersNames node once. If the typed name
 * is a child there, it builds a Message and a MessageReply that share one new push key, writes
 * them under messages and reply, and clears the form. Optional anonymity, a no-replies choice and
 * an expiry picked from spinDays are stored with the message. At view creation a Google API client
 * with App Invite is built so an invitation's deep link can prefill the receiver name, and onPause
 * releases that client.
 */
package com.ixvifen.ashraf.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.Models.MessageReply;
import com.ixvifen.ashraf.R;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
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

public class NewMessage extends Fragment {

    private EditText etxtReceiverUN, etxtMessage;
    private CheckBox checkAnon, checkReplay, checkSetDate;
    private TextView txtSend;
    private FirebaseDatabase mRef = FirebaseDatabase.getInstance();
    /**
     * Send state is held in fields, not locals, so each send overwrites it and values carry over
     * between sends; duration starts at "0", and date and dateSent start null.
     */
    private boolean anon = false;
    private boolean doNotReply = true;
    private boolean setDate;
    private String duration = "0";
    private String date;
    private String dateSent;
    private FirebaseAuth mAuth;
    private Message message;
    private MessageReply reply;
    private Spinner spinDays;
    private GoogleApiClient mGoogleApiClient;
    private String userName = "";


    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_new_message, container, false);

        // Sets the process-wide default locale, which the date formatters below use, so the
        // abbreviated month in "dd-MMM-yyyy" comes out in English.
        Locale.setDefault(new Locale("en", "US"));
        spinDays = v.findViewById(R.id.spinDays);
        // Hidden until checkSetDate is ticked; the click listener below keeps the two in step.
        spinDays.setVisibility(View.GONE);

        checkSetDate = v.findViewById(R.id.checkSetDate);
        etxtReceiverUN= v.findViewById(R.id.etxtReceiverUN);
        etxtMessage= v.findViewById(R.id.etxtMessage);
        checkAnon= v.findViewById(R.id.CheckAnon);
        checkReplay = v.findViewById(R.id.checkReplay);
        txtSend= v.findViewById(R.id.txtSend);


        mAuth = FirebaseAuth.getInstance();

        etxtMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
        etxtMessage.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etxtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Send action goes through txtSend's click handler, so keyboard and
                // button share the same validation and sending path.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    txtSend.performClick();
                    return true;
                }
                return false;
            }
        });

        checkSetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(checkSetDate.isChecked()) {
                    spinDays.setVisibility(View.VISIBLE);
                }
                else {
                    spinDays.setVisibility(View.GONE);
                }

            }
        });


        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateForm marks every empty field before returning, so both errors can show
                // after one tap.
                if (!validateForm()) {
                    return;
                }
                else {

                    // Requires a signed-in user; getCurrentUser returns null otherwise and this
                    // line throws inside the click handler.
                    final String uid = mAuth.getCurrentUser().getUid();

                    final DatabaseReference usersNRef = FirebaseDatabase.getInstance().getReference().child("usersNames"); // Maps user names to user ids.

                    // Reads the whole usersNames node once; the typed name is then looked up as a
                    // child key, so the match is exact and case-sensitive.
                    usersNRef.addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {

                                // A name containing characters not allowed in database paths, such
                                // as '.', '#', '$', '[' or ']', makes child() throw, and the catch
                                // turns that into the generic error toast.
                                if (dataSnapshot.child(etxtReceiverUN.getText().toString()).exists()) {

                                    Date c = Calendar.getInstance().getTime();
                                    anon = checkAnon.isChecked();

                                    // df gives day, abbreviated month and four-digit year joined
                                    // by dashes; dfs gives a year-first timestamp to the second.
                                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                                    SimpleDateFormat dfs = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                                    // Inverted: the box reads "No replies", so a checked box
                                    // stores replay false.
                                    doNotReply = !checkReplay.isChecked();


                                    Calendar d = Calendar.getInstance();
                                    d.setTime(c);
                                    // dateSent is taken before any days are added, so it always
                                    // records the moment of sending.
                                    dateSent = dfs.format(d.getTime());

                                    if (checkSetDate.isChecked()) {
                                        setDate = true;

                                        // Each label adds its day count to the send time, so date
                                        // becomes the expiry day; Calendar.add carries over month
                                        // and year ends. A selection matching none of the seven
                                        // labels leaves duration and date as the previous send set
                                        // them.
                                        if (spinDays.getSelectedItem().toString().equals("1 day")) {
                                            d.add(Calendar.DAY_OF_MONTH, 1);
                                            duration = "1";
                                            date = df.format(d.getTime());
                                        }else if (spinDays.getSelectedItem().toString().equals("2 days")) {
                                            d.add(Calendar.DAY_OF_MONTH, 2);
                                            duration = "2";
                                            date = df.format(d.getTime());
                                        }else if (spinDays.getSelectedItem().toString().equals("3 days")) {
                                            d.add(Calendar.DAY_OF_MONTH, 3);
                                            duration = "3";
                                            date = df.format(d.getTime());
                                        }else if (spinDays.getSelectedItem().toString().equals("4 days")) {
                                            d.add(Calendar.DAY_OF_MONTH, 4);
                                            duration = "4";
                                            date = df.format(d.getTime());
                                        }else if (spinDays.getSelectedItem().toString().equals("5 days")) {
                                            d.add(Calendar.DAY_OF_MONTH, 5);
                                            duration = "5";
                                            date = df.format(d.getTime());
                                        }else if (spinDays.getSelectedItem().toString().equals("6 days")) {
                                            d.add(Calendar.DAY_OF_MONTH, 6);
                                            duration = "6";
                                            date = df.format(d.getTime());
                                        }else if (spinDays.getSelectedItem().toString().equals("7 days")) {
                                            d.add(Calendar.DAY_OF_MONTH, 7);
                                            duration = "7";
                                            date = df.format(d.getTime());
                                        }

                                    } else {
                                        // Without an expiry, date is the send day itself and
                                        // duration is "0".
                                        setDate = false;
                                        duration = "0";
                                        date = df.format(d.getTime());
                                    }


                                    final DatabaseReference messagesRef = mRef.getReference("messages");
                                    final DatabaseReference replyRef = mRef.getReference("reply");

                                    // One lowercased push key is used as the key of both writes
                                    // and passed as the message id.
                                    final String id = messagesRef.push().getKey().toLowerCase();

                                    // The receiver's id comes from the id child under the typed
                                    // name; the content is read from the field here, before the
                                    // form is cleared below.
                                    message = new Message(id, uid, (String) dataSnapshot.child(etxtReceiverUN.getText().toString()).child("id").getValue(), etxtMessage.getText().toString(), anon, doNotReply, setDate, duration, date, false, dateSent);

                                    // The thread entry is stamped with the send time, dateSent,
                                    // so that it sorts above the answers written after it.
                                    reply = new MessageReply(id, id, uid, (String) dataSnapshot.child(etxtReceiverUN.getText().toString()).child("id").getValue(), etxtMessage.getText().toString(), anon, doNotReply, setDate, duration, dateSent, true);

                                    // setValue returns at once; the form is cleared and the toast
                                    // shown without waiting for either write to finish.
                                    messagesRef.child(id).setValue(message);
                                    replyRef.child(id).setValue(reply);

                                    etxtReceiverUN.setText("");
                                    etxtMessage.setText("");
                                    checkAnon.setChecked(false);
                                    // Resetting the box means the next send stores replay true
                                    // unless the box is ticked again.
                                    checkReplay.setChecked(false);
                                    checkSetDate.setChecked(false);
                                    // The spinner is hidden to match the cleared checkbox, because
                                    // setChecked does not fire the click listener that normally
                                    // toggles it.
                                    spinDays.setVisibility(View.GONE);

                                    Toast.makeText(getContext(), getContext().getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), getContext().getString(R.string.WrongUsername), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception ex) {
                                Toast.makeText(getContext(), getContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(getContext(), getContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        try {
            // Configure Google Sign In
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties connect and disconnect to the host activity's lifecycle and
            // routes connection failures to the toast below.
            mGoogleApiClient = new GoogleApiClient.Builder(getContext()).enableAutoManage(getActivity() /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    Toast.makeText(getContext(), getContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(AppInvite.API)
                    .build();

            // Passing false keeps the invitation's deep link from being launched as an intent; it
            // is only read here.
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, getActivity() /* FragmentActivity */, false)
                    .setResultCallback(
                            new ResultCallback<AppInviteInvitationResult>() {
                                @Override
                                public void onResult(@NonNull AppInviteInvitationResult result) {
                                    if (result.getStatus().isSuccess()) {
                                        // Extract deep link from Intent
                                        Intent intent = result.getInvitationIntent();
                                        String deepLink = AppInviteReferral.getDeepLink(intent);
                                        // Drops the last character, then keeps the text after the
                                        // last slash: a link ending in "/name/" yields "name".
                                        deepLink = deepLink.substring(0, deepLink.length() - 1);
                                        userName = deepLink.substring(deepLink.lastIndexOf("/") + 1);

                                        // Only prefills the field; the user can still edit it
                                        // before sending.
                                        etxtReceiverUN.setText(userName);

                                    }
                                }
                            });

        }
        catch (Exception ex){Toast.makeText(getContext(), getContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();}
        return v;
    }


    /**
     * Returns false if either field is empty, and sets or clears each field's error on its own;
     * text of only spaces counts as filled because isEmpty checks length alone.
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
    @Override
    public void onPause() {
        super.onPause();
        // Stopping auto-management and disconnecting lets the next onCreateView register a new
        // auto-managed client; an activity accepts only one such client per client id.
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }
}
