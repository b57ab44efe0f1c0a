/*
 * Binds a list of Message records to item_reply rows, showing each reply's text with its sender's
 * user name, full name and picture. Anonymous replies get fixed Anonymous labels and the default
 * person image, with no database read. Other replies start a one-shot read on users matching the
 * sender id. The result is written into the holder only while the holder still shows the bound
 * row.
 */
package com.ixvifen.ashraf.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.RecyclerViewHolder>{
    Context context;
    Activity activity;
    private ArrayList<Message> results;
    private boolean reply;
    private String senderId;
    private String id;
    private boolean anon;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseDatabase database = FirebaseDatabase.getInstance();


    int counter;


    public ReplyAdapter(ArrayList<Message> results, Context context, Activity activity) {
        this.context = context;
        this.results = results;
        this.activity = activity;
    }

    /**
     * Stores the thread's reply flag, sender id, anonymity and id with the list and leaves
     * activity null; the other constructor leaves these four at their defaults.
     */
    public ReplyAdapter(ArrayList<Message> results, Context context, boolean reply, String senderId, boolean anon, String id) {
        this.context = context;
        this.results = results;
        this.reply = reply;
        this.senderId =senderId;
        this.anon = anon;
        this.id = id;
    }

    @Override
    public ReplyAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_reply, viewGroup, false);

        return new RecyclerViewHolder(itemView);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(final ReplyAdapter.RecyclerViewHolder holder, final int position) {

        // Sets the process-wide default locale to US English on every bind, not just for this row.
        Locale.setDefault(new Locale("en", "US"));

        // Anonymous rows never query the sender, and show the plain picture in place of any that a
        // recycled holder showed before.
        if(results.get(position).isAnon()){
            // The "@" prefix matches the non-anonymous branch, so both kinds of row show the
            // handle in the same form.
            holder.txtReceiver.setText("@" + context.getString(R.string.Anonymous) );
            holder.txtFullName.setText(context.getString(R.string.Anonymous));
            Glide.clear(holder.imgReceiver);
            holder.imgReceiver.setImageResource(R.drawable.person);
            holder.txtMessageShort.setText(results.get(position).getMessageContent());
        }
        else {
            // Looks up the reply's sender; the sender's handle goes into the view held as
            // txtReceiver.
            Query senderQuery = database.getReference("users").orderByChild("id").equalTo(results.get(position).getSenderId());
            // Read once, and written into this holder only while it still shows this row.
            senderQuery.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Drops the result when the holder has been recycled to another position or
                    // its row removed, so a late read cannot overwrite a different reply.
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }
                    try {

                        // No matching user leaves the snapshot empty, so the map is null and
                        // values() throws into the catch, which shows the error toast.
                        HashMap<String, User> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, User>>() {
                        });

                        List<User> data = new ArrayList<User>(results.values());
                        // Each match overwrites the same views, so only one user's details remain
                        // on screen.
                        for (final User d : data) {

                            holder.txtReceiver.setText("@" + d.getUserName());

                            holder.txtFullName.setText(d.getName());

                            // Glide caches both the source and resized images on disk, shows a
                            // half-size thumbnail first, and applies CircleTransform.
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
            // Set right away, without waiting for the sender read to return.
            holder.txtMessageShort.setText(results.get(position).getMessageContent());
        }
    }

    @Override
    public int getItemCount() {
        return  results.size();
    }

    /**
     * txtReceiver and txtMessageShort are bound to the txtReceiverUN and txtMessageContent ids in
     * item_reply, so field names and view ids differ.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {


        public TextView txtReceiver;
        public TextView txtReply;
        public TextView txtMessageShort, txtFullName;
        public ImageView imgReceiver;
        public RecyclerViewHolder(View v) {

            super(v);
            txtReceiver = v.findViewById(R.id.txtReceiverUN);
            imgReceiver = v.findViewById(R.id.imgReceiver);
            txtMessageShort= v.findViewById(R.id.txtMessageContent);
            txtReply = v.findViewById(R.id.txtReply);
            txtFullName = v.findViewById(R.id.txtFullName);
        }
    }
}
