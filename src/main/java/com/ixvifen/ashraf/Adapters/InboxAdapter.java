/*
 * Binds a list of Message objects to inbox rows. Each row either shows an anonymous placeholder or
 * fills the sender's username, name and picture from a one-time "users" query. It shows either the
 * content or an "opens in" date, depending on how the message's dd-MMM-yyyy open date compares
 * with now. Messages not yet marked seen are drawn bold with a marker. For seen messages, the
 * marker's visibility is decided by a "reply" query that counts unseen replies addressed to the
 * signed-in user. A tap opens MessageDetails only once the open date has passed, and a long press
 * offers to delete the message. Async callbacks compare the holder's current adapter position with
 * the bound position, so late results are not written into recycled rows. Binding needs a
 * signed-in Firebase user.
 */
package com.ixvifen.ashraf.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.RecyclerViewHolder> {
    FirebaseDatabase database;
    private ArrayList<Message> results;
    Context context;
    /**
     * Shared by every row's reply callback and reset at the start of each one, so its value only
     * describes the callback that last ran.
     */
    int counter;
    /**
     * Set to the content of the last unseen reply a reply callback counted.
     */
    String lastUnseenReply;
    private FirebaseAuth mAuth;



    /**
     * Leaves `activity` null; only the three-argument constructor sets it.
     */
    public InboxAdapter(ArrayList<Message> results, Context context) {
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();

        this.context = context;
        this.results = results;
    }
    Activity activity;
    public InboxAdapter(ArrayList<Message> results, Context context, Activity activity) {
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();

        this.context = context;
        this.results = results;
        this.activity=activity;
    }

    @Override
    public InboxAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message, viewGroup, false);
        return new RecyclerViewHolder(view);

    }

    @Override
    @SuppressLint("ResourceAsColor")

    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        // Sets the process-wide default locale again on every bind.
        Locale.setDefault(new Locale("en", "US"));

        // Anonymous messages skip the sender lookup and use fixed labels and a placeholder image.
        if (results.get(position).isAnon()) {

            holder.txtMessageShort.setText(results.get(position).getMessageContent());
            holder.txtReceiver.setText("@" + context.getString(R.string.Anonymous));
            holder.txtFullName.setText(context.getString(R.string.Anonymous));
            // A recycled row may still show an earlier sender's picture.
            Glide.clear(holder.imgReceiver);
            holder.imgReceiver.setImageResource(R.drawable.person);
        } else {
            // Matches users whose "id" child equals the sender id; the snapshot value is a map
            // keyed by each user's database key.
            Query query1 = database.getReference("users").orderByChild("id").equalTo(results.get(position).getSenderId());
            query1.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The holder may show another row by now.
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }

                    try {

                        //Getting the sender from the database, keyed by user id.
                        GenericTypeIndicator<HashMap<String, User>> objectsGTypeInd = new GenericTypeIndicator<HashMap<String, User>>() {
                        };
                        // With no match the value is null, so the next line throws and the catch
                        // shows the error toast.
                        final HashMap<String, User> results = dataSnapshot.getValue(objectsGTypeInd);

                        final List<User> data = new ArrayList<>(results.values());

                        // Usually one user matches; if several did, the last one in map order
                        // would be what the row shows.
                        for (User user : data) {
                            holder.txtReceiver.setText("@" + user.getUserName());
                            holder.txtFullName.setText(user.getName());
                            Glide
                                    .with(context).load(user.getProfilePic())
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .crossFade()
                                    .thumbnail(0.5f)
                                    .bitmapTransform(new CircleTransform(context))
                                    .into(holder.imgReceiver);
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, context.getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(context, context.getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            });

        }

        //Show the opening date while the message is still locked
        Date c = Calendar.getInstance().getTime();

        // Parses a two-digit day, an English short month name and a four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // Defaults to the time just read, so an unparseable date leaves the message shown as
            // open.
            Date openDate=c;

                try {
                    openDate = df.parse(results.get(position).getDateToOpen());

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            // A parsed date means midnight at the start of that day in the default time zone, so
            // the message counts as open for all of its open day.
            if (new Date().before(openDate)) {
               holder.txtMessageShort.setText(context.getString(R.string.opensIn) + " " + results.get(position).getDateToOpen());
            } else {
               holder.txtMessageShort.setText( results.get(position).getMessageContent());
            }




        //Check the date to come
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // To open the message
                Date c = Calendar.getInstance().getTime();

                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

                // The tap handler parses the date again at tap time, so a row bound before the
                // open date can open once the date has passed.
                Date openDate = null;
                Calendar d = Calendar.getInstance();
                d.setTime(c);
                try {
                    if (df.parse(results.get(position).getDateToOpen()) != null) {
                        openDate = df.parse(results.get(position).getDateToOpen());
                    } else {
                        openDate = d.getTime();
                    }
                } catch (Exception e) {
                    openDate = d.getTime();
                    Toast.makeText(context, context.getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();

                }

                if (new Date().before(openDate)) {
                    Toast.makeText(context, context.getString(R.string.opensIn) + " " + results.get(position).getDateToOpen(), Toast.LENGTH_SHORT).show();

                } else {
                    // Passes the message's fields as extras under these keys so the details screen
                    // does not query for them again.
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

            }
        });
        //Checking for the reply and if seen or not
        final String uid = mAuth.getCurrentUser().getUid();
        // Unseen messages get bold black text and a visible marker without any reply lookup.
        if (results.get(position).isSeen() == false) {
            holder.txtSeen.setVisibility(View.VISIBLE);
            holder.txtMessageShort.setTypeface(Typeface.DEFAULT_BOLD);
            holder.txtMessageShort.setTextColor(context.getResources().getColor(R.color.black));



        } else {

           // Resets the shared fields before this row's reply query starts.
           counter=0;
            lastUnseenReply="";


            // Replies carry the parent message's id in their "id" child, which this query matches.
            Query query1 =database.getReference("reply").orderByChild("id").equalTo(results.get(position).getId());
            query1.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }
                    try{
                        // Counted afresh for each row, so another row's replies never show here.
                        counter=0;
                        //Getting the replies to this message from the database.
                        GenericTypeIndicator<HashMap<String, Message>> objectsGTypeInd = new GenericTypeIndicator<HashMap<String, Message>>() {
                        };
                        // Null when there are no replies, which throws on the next line and leads
                        // to the catch, where the marker is hidden.
                        final HashMap<String, Message> results = snapshot.getValue(objectsGTypeInd);
                        final List<Message> replies = new ArrayList<>(results.values());
                        for (Message reply : replies) {
                            // Counts only replies that are still unseen and are addressed to the
                            // current user.
                            if((reply.isSeen() == false) && ( reply.getReceiverId().equals(uid)))  {
                                counter++;
                                lastUnseenReply=reply.getMessageContent();
                            }

                            // Runs after each reply, so the final visibility reflects the count
                            // after the last one; for example, one matching reply out of three
                            // leaves the marker visible.
                            if (counter>0){
                                holder.txtSeen.setVisibility(View.VISIBLE);

                            }
                            else {
                                holder.txtSeen.setVisibility(View.GONE);
                            }

                        }

                    }catch (Exception e){
                        holder.txtSeen.setVisibility(View.GONE);

                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                //Failed
                    holder.txtSeen.setVisibility(View.VISIBLE);

        }});
            // Runs synchronously before the query result arrives, so the marker stays hidden until
            // the callback decides.
            holder.txtSeen.setVisibility(View.GONE);



        }


        //Delete message



        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Yes deletes the message node; No does nothing. The row stays in `results` until
                // that list changes.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                FirebaseDatabase mdatabase = FirebaseDatabase.getInstance();
                                // Setting a null value removes the node at messages/<id>.
                                mdatabase.getReference().getRoot().child("messages").child(results.get(position).getId()).setValue(null);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.delete)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.No), dialogClickListener).show();
                // Consumed, so the press does not also open the message.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {

        // One row for each message in the list passed to the constructor.
        return results.size();

    }


    /**
     * Looks up the row's views once, when the row is inflated, so rebinding reuses them.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView txtReceiver;
        public ImageView imgReceiver;
        public TextView txtMessageShort;
        public TextView txtSeen;
        public TextView txtFullName;


        public RecyclerViewHolder(View itemView) {
            super(itemView);
            txtReceiver = itemView.findViewById(R.id.txtReceiver);
            imgReceiver= itemView.findViewById(R.id.imgReceiver);
            txtMessageShort = itemView.findViewById(R.id.txtMessageShort);
            txtSeen = itemView.findViewById(R.id.txtSeen);
            txtFullName = itemView.findViewById(R.id.txtFullName);

        }

    }

}
