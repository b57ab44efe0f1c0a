/*
 * Shows one message's replies and marks the message and its replies as seen. onCreate reads the
 * message from intent extras and writes seen=true to messages/<id>. A one-shot query over "reply"
 * then writes the same seen map to each reply whose "id" child equals this message id. A live
 * listener on that same query re-sorts and redraws the reply list until onDestroy removes it. The
 * reply button uses otherId, which onCreate sets before wiring the button, to look up the other
 * party's username and open ReplyMessage.
 */
package com.ixvifen.ashraf.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Adapters.ReplyAdapter;
import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.Models.MessageReply;
import com.ixvifen.ashraf.Models.User;
import com.ixvifen.ashraf.R;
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
import java.util.Locale;

public class MessageDetails extends AppCompatActivity {
    /**
     * Shared database instance used for the user and reply queries below.
     */
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private RecyclerView recyclerView;
    private ReplyAdapter adapter;
    private String id;
    private String receiverId;
    private String messageContent;
    private String senderId;
    private String otherId;
    private boolean reply;
    private boolean anon;
    private boolean seen;
    private TextView txtReply;
    /**
     * Kept as a field so onDestroy can remove exactly this listener from repliesQuery.
     */
    ValueEventListener repliesListener;
    Query repliesQuery;
    private String pushid = "";
    private FirebaseAuth mAuth;
    /**
     * Holds the single entry seen=true, built in onCreate and reused for the message update and
     * every reply update.
     */
    HashMap<String, Object> result;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.titleMessageD));
        // Changes the process-wide default locale, which any date formatter created later without
        // an explicit locale picks up.
        Locale.setDefault(new Locale("en","US"));

        // All values come from the opening screen's intent extras. The reply flag is read under
        // the key "replay", and each missing boolean defaults to false.
        id = getIntent().getStringExtra("id");
        receiverId = getIntent().getStringExtra("receiverId");
        messageContent = getIntent().getStringExtra("messageContent");
        senderId = getIntent().getStringExtra("senderId");
        reply = getIntent().getBooleanExtra("replay", false);
        anon = getIntent().getBooleanExtra("anon", false);
        seen = getIntent().getBooleanExtra("seen", false);

        txtReply = findViewById(R.id.txtReply);

        mAuth = FirebaseAuth.getInstance();
        result = new HashMap();
        result.put("seen", true);
        // updateChildren writes only the "seen" child and leaves the message's other fields as
        // they are.
        FirebaseDatabase.getInstance().getReference().child("messages").child(id).updateChildren(result);

        // The reply button appears only when the flag is true; otherwise it keeps its layout
        // visibility.
        if (reply == true) {
            txtReply.setVisibility(View.VISIBLE);
        }

        // Requires a signed-in user, because getCurrentUser() returns null when nobody is signed
        // in.
        final String uid = mAuth.getCurrentUser().getUid();

        // otherId is the other party in the conversation: the sender when the current user
        // received the message, otherwise the receiver. receiverId must be non-null here.
        if (receiverId.equals(uid)) {
            otherId = senderId;
        } else {
            otherId = receiverId;
        }

        // One-time read of every reply linked to this message, used only to mark each one as seen.
        final Query query1 = database.getReference("reply").orderByChild("id").equalTo(id);
        query1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // When no reply matches, the snapshot holds no value and there is nothing to
                    // mark.
                    HashMap<String, MessageReply> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, MessageReply>>() {
                    });
                    if (results == null) {
                        return;
                    }
                    List<MessageReply> data = new ArrayList<>(results.values());

                    for (MessageReply messageReply : data) {
                        // Each reply node is addressed by the key stored in its pushId field, so
                        // that field must match the node's key under "reply".
                        FirebaseDatabase.getInstance().getReference().child("reply").child(messageReply.getPushId()).updateChildren(result);
                    }
                } catch (Exception e) {
                    // Any failure while converting or writing, such as a reply node that does not
                    // fit MessageReply, ends here.
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
            }
        });

        txtReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks up the other party's user record once, by its "id" child, to get the
                // username that ReplyMessage shows and resolves.
                final Query query1 = database.getReference("users").orderByChild("id").equalTo(otherId);
                query1.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            HashMap<String, User> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, User>>() {
                            });
                            // When no user has this id, results is null, values() throws, and the
                            // catch shows the error toast instead of opening ReplyMessage.
                            List<User> data = new ArrayList<>(results.values());

                            // Starts one ReplyMessage for each matching user record, so there is
                            // one screen per match.
                            for (User user : data) {
                                Intent intent = new Intent(getApplicationContext(), ReplyMessage.class);
                                intent.putExtra("anon", anon);
                                // ReplyMessage looks this username up under "usersNames" to find
                                // the recipient's id.
                                intent.putExtra("replyUN", user.getUserName());
                                // The message id the new reply will be linked to through its "id"
                                // child.
                                intent.putExtra("id", id);
                                startActivity(intent);
                            }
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
        });

        recyclerView = findViewById(R.id.reply_recycler_view);
        recyclerView.setHasFixedSize(true);
        // A staggered grid with a single span lays the replies out as a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        // This listener stays attached until onDestroy, so the list is re-sorted and a new adapter
        // is set on every change under the matching replies.
        repliesQuery = database.getReference("reply").orderByChild("id").equalTo(id);
        repliesListener = repliesQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Reads the same reply nodes as the marking pass, but into Message objects,
                    // because ReplyAdapter takes a list of Message.
                    HashMap<String, Message> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Message>>() {
                    });
                    // With no replies yet there is no list to show.
                    if (results == null) {
                        return;
                    }
                    List<Message> data = new ArrayList<>(results.values());

                    // Sorts ascending by dateToOpen using its compareTo. When either side has no
                    // dateToOpen, the pair counts as equal.
                    Collections.sort(data, new Comparator<Message>() {
                        @Override
                        public int compare(Message lhs, Message rhs) {
                            if (lhs.getDateToOpen() != null && rhs.getDateToOpen() != null)
                                return lhs.getDateToOpen().compareTo(rhs.getDateToOpen());
                            return 0;
                        }
                    });

                    // The cast holds because data was created as an ArrayList. Each update builds
                    // a new adapter and replaces the previous one.
                    adapter = new ReplyAdapter((ArrayList<Message>) data, getApplicationContext(), reply, senderId, anon, id);
                    recyclerView.setAdapter(adapter);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops database updates from reaching this activity after it is destroyed.
        repliesQuery.removeEventListener(repliesListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:   // Id of the Back button
                // The action bar's up arrow behaves like the system Back key.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
