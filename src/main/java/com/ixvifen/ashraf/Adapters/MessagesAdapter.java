/*
 * Binds a list of Message records to rows of item_message, one row per message. For each row,
 * onBindViewHolder shows the message text at once, then starts two one-shot Realtime Database
 * reads. The first reads users for the receiver's user name, full name and picture. The second
 * reads reply for entries whose id equals the message id, and these decide whether the txtSeen
 * marker shows. Each read writes into the holder only if that holder still sits at the bound
 * position, and tapping a row opens MessageDetails with the message's fields as extras.
 */
package com.ixvifen.ashraf.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Activities.MessageDetails;
import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.Models.User;
import com.ixvifen.ashraf.R;
import com.ixvifen.ashraf.others.CircleTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.RecyclerViewHolder>{
    Context context;
    Activity activity;
    /**
     * The adapter stores this list reference, so a caller changing the list must notify the
     * adapter; getItemCount and every bind read it by index.
     */
    private ArrayList<Message> results;
    /**
     * Shared by all rows and overwritten by every receiver lookup, so these hold the user from
     * whichever callback ran last, not a per-row value.
     */
    private String imgUrl;
    private String receiverName;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    int counter;
    String lastUnseenReply;

    /**
     * Leaves activity null; binding works from context alone, for strings, images and starting
     * MessageDetails.
     */
    public MessagesAdapter(ArrayList<Message> results, Context context) {
        this.context = context;
        this.results = results;
    }

    public MessagesAdapter(ArrayList<Message> results, Context context, Activity activity) {
        this.context = context;
        this.results = results;
        this.activity = activity;
    }

    @Override
    public MessagesAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_message, viewGroup, false);

        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MessagesAdapter.RecyclerViewHolder holder, final int position) {
        // Sets the process-wide default locale to US English on every bind, which affects all
        // later locale-sensitive formatting in the app, not just this row.
        Locale.setDefault(new Locale("en", "US"));
        // Matches users whose id child equals the receiver id; the result arrives as a map keyed
        // by each user's database key.
        Query receiverQuery = database.getReference("users").orderByChild("id").equalTo(results.get(position).getReceiverId());
        // Read once, and written into this holder only while it still shows this row.
        receiverQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A recycled holder may already show another row when the read returns; comparing
                // its current adapter position with the bound one drops stale results, and a
                // removed row (NO_POSITION, -1) is dropped too.
                if (holder.getAdapterPosition() != position) {
                    return;
                }
                try {

                    // When no user matches, the snapshot has no value, so the map is null and
                    // values() throws into the catch below, which shows the error toast.
                    HashMap<String, User> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, User>>() {
                    });

                    List<User> data = new ArrayList<User>(results.values());
                    // Each matching user overwrites the same views, so with duplicate ids the last
                    // one in map order is what stays.
                    for (final User d : data) {

                        imgUrl = d.getProfilePic();
                        receiverName = d.getUserName();

                        holder.txtReceiver.setText(d.getUserName());

                        holder.txtFullName.setText(d.getName());

                        // Glide caches both the source and resized images on disk, shows a
                        // half-size thumbnail first, and applies CircleTransform before setting
                        // the row's image view.
                        Glide.with(context)
                                .load(d.getProfilePic())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .crossFade()
                                .thumbnail(0.5f)
                                .bitmapTransform(new CircleTransform(context))
                                .into(holder.imgReceiver);

                    }
                } catch (Exception ex) {

                    Toast.makeText(context, context.getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, context.getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
            }
        });
        // Set synchronously, so the message text shows even if both reads fail.
        holder.txtMessageShort.setText(results.get(position).getMessageContent());

        // The listener captures the bind-time position and reads whichever message sits at that
        // index in results when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MessageDetails.class);
                intent.putExtra("id", results.get(position).getId());
                intent.putExtra("receiverId", results.get(position).getReceiverId());
                intent.putExtra("senderId", results.get(position).getSenderId());
                intent.putExtra("messageContent", results.get(position).getMessageContent());
                intent.putExtra("replay", results.get(position).isReplay());
                intent.putExtra("anon", results.get(position).isAnon());
                intent.putExtra("seen", results.get(position).isSeen());
                context.startActivity(intent);
            }
        });

        // Requires a signed-in user: getCurrentUser returns null otherwise, and this line would
        // throw before the reply read starts.
        final String uid = mAuth.getCurrentUser().getUid();
        counter = 0;
        lastUnseenReply = "";
        // Finds reply entries whose id child equals this message's id.
        final Query repliesQuery = database.getReference("reply").orderByChild("id").equalTo(results.get(position).getId());

        repliesQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (holder.getAdapterPosition() != position) {
                    return;
                }
                try {

                    HashMap<String, Message> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Message>>() {
                    });
                    List<Message> replies = new ArrayList<Message>(results.values());
                    // Unseen replies addressed to the current user, counted per row
                    int unseen = 0;
                    for (final Message reply : replies) {

                        // Counts only unseen replies addressed to the current user; replies the
                        // user sent are not counted.
                        if (!reply.isSeen() && reply.getReceiverId().equals(uid)) {
                            unseen++;
                        }
                        // Visibility is set after each reply, and unseen only grows, so one match
                        // keeps the marker visible; for example, replies [seen, unseen to me,
                        // seen] leave it VISIBLE.
                        if (unseen > 0) {
                            holder.txtSeen.setVisibility(View.VISIBLE);
                        } else {
                            holder.txtSeen.setVisibility(View.GONE);
                        }

                    }


                } catch (Exception ex) {

                    // A missing or unreadable reply node hides the marker instead of showing an
                    // error.
                    holder.txtSeen.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // No unseen reply is known after a cancelled read.
                holder.txtSeen.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return  results.size();
    }

    /**
     * Holds the row's views, looked up once per inflated layout so that binds do not repeat
     * findViewById.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {


        public TextView txtReceiver;
        public TextView txtSeen, txtFullName;
        public TextView txtMessageShort;
        public ImageView imgReceiver;
        public RecyclerViewHolder(View v) {

            super(v);
            txtReceiver = v.findViewById(R.id.txtReceiver);
            imgReceiver = v.findViewById(R.id.imgReceiver);
            txtMessageShort= v.findViewById(R.id.txtMessageShort);
            txtFullName= v.findViewById(R.id.txtFullName);
            txtSeen= v.findViewById(R.id.txtSeen);
        }
    }
}
