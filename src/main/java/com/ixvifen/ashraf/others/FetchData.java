package com.ixvifen.ashraf.others;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvifen.ashraf.Activities.MessageDetails;
import com.ixvifen.ashraf.Fragments.Inbox;
import com.ixvifen.ashraf.Fragments.Sent;
import com.ixvifen.ashraf.Models.Message;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The background work only registers a listener, so onPostExecute always receives null and runs as
 * soon as registration returns. Each time the data arrives, the listener hands the list to the
 * inbox and hides its progress dialog, until stop() removes the listener.
 */
public class FetchData extends AsyncTask<List, Void, List<Message>> {
    Inbox inbox;
    Sent sent;
    Context context;
    MessageDetails messageDetails;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * This is read at construction and needs a signed-in user.
     */
    final String uid = mAuth.getCurrentUser().getUid();

    List<Message> data;
    Query query1;
    ValueEventListener listener;

    public FetchData() {
    }

    public FetchData(MessageDetails messageDetails, Context context) {
        this.messageDetails = messageDetails;
        this.context = context;
    }

    public FetchData(Inbox inbox, Context context) {
        this.inbox = inbox;
        this.context = context;
    }

    public FetchData(Sent sent, Context context) {
        this.sent = sent;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Only the Inbox constructor sets inbox, so only that caller gets a progress dialog.
        if (inbox != null) {
            inbox.showProgressDialog();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected List<Message> doInBackground(List... params) {
        // results arrive asynchronously through the listener; nothing is returned here
        query1 = FirebaseDatabase.getInstance().getReference("messages").orderByChild("receiverId").equalTo(uid);
        // This fires again on every change to matching messages, and each call replaces data.
        listener = query1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // With no matching messages, getValue returns null, so values() throws, and the
                    // catch leaves the list empty.
                    final HashMap<String, Message> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Message>>() {
                    });
                    data = new ArrayList<>(results.values());

                    Collections.sort(data, new Comparator<Message>() {
                        @Override
                        public int compare(Message o1, Message o2) {
                            // A message without a date sorts first.
                            if (o1.getDateSent() == null || o2.getDateSent() == null)
                                return (o1.getDateSent() == null ? 0 : 1) - (o2.getDateSent() == null ? 0 : 1);
                            // Unlike the Sent screen, this sorts oldest first.
                            return o1.getDateSent().compareTo(o2.getDateSent());
                        }
                    });


                } catch (Exception e) {
                    data = new ArrayList<>();
                }
                // The list goes to the inbox only while it is still attached.
                if (inbox != null && inbox.getActivity() != null) {
                    inbox.hideProgressDialog();
                    inbox.showMessages(data);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(List<Message> messages) {
        super.onPostExecute(messages);
    }

    /** Removes the listener; the inbox calls this when its view goes. */
    public void stop() {
        // The background work may not have run yet.
        if (query1 != null) {
            query1.removeEventListener(listener);
        }
    }

    @Override
    protected void onCancelled(List<Message> messages) {
        super.onCancelled(messages);
    }
}
