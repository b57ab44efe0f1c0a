/*
 * Shows the messages whose senderId equals the signed-in user's id by keeping a live listener on
 * the "messages" node of the database. onCreateView inflates the layout, sets up a one-column
 * vertical list and registers a value listener on the query. Each callback either shows the empty
 * text or turns the snapshot into a list, sorts it by dateSent and installs a new adapter. The
 * query and listener are kept in fields so that onDestroyView can remove the same listener, which
 * ties the subscription to the life of the fragment's view.
 */
package com.ixvifen.ashraf.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Adapters.MessagesAdapter;
import com.ixvifen.ashraf.Models.Message;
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

public class Sent extends Fragment {

    private MessagesAdapter adapter;
    private RecyclerView recyclerView;
    private TextView txtNoMessages;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Read once when the fragment object is constructed, so a user must already be signed in;
     * getCurrentUser() returns null otherwise and this line throws.
     */
    final String uid = mAuth.getCurrentUser().getUid();
    /**
     * Kept with the listener so onDestroyView can unregister exactly what onCreateView registered.
     */
    private Query query1;
    private ValueEventListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sent, container, false);

        // Changes the default locale for the whole process, not just this screen, so every later
        // default-locale formatting or parsing in the app uses en-US.
        Locale.setDefault(new Locale("en", "US"));

        //recyclerView
        this.recyclerView = rootView.findViewById(R.id.sent_recycler_view);
        // Tells the RecyclerView that its size does not depend on the adapter's contents, so item
        // changes do not force a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        // One span in vertical orientation gives a single-column list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        txtNoMessages = rootView.findViewById(R.id.txtNoMessages);

        //populate ArrayList
        query1 = FirebaseDatabase.getInstance().getReference("messages").orderByChild("senderId").equalTo(uid);
        // The listener fires once with the current matches and again on every change until the
        // view goes, and each call rebuilds the adapter from a freshly sorted list.
        listener = query1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    // A query with no matches has no children, so the placeholder text shows and
                    // the map-reading branch below is skipped.
                    if(dataSnapshot.getChildrenCount()==0){
                        txtNoMessages.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }else{
                        // A message may arrive while the empty text shows.
                        txtNoMessages.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Each child key is a message id mapped to its record; the
                        // GenericTypeIndicator carries the generic map type so Firebase can build
                        // Message objects through their no-arg constructor and setters.
                        final HashMap<String, Message> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Message>>() {
                        });
                        // Map order is arbitrary, so the values are copied into a list that can be
                        // sorted.
                        List<Message> data = new ArrayList<>(results.values());

                        // newest first
                        Collections.sort(data, new Comparator<Message>() {
                            // Tracing the null case: with o1 undated and o2 dated the expression
                            // gives 0 - 1 = -1; with both undated it gives 0 - 0 = 0, so they keep
                            // their relative order.
                            @Override
                            public int compare(Message o1, Message o2) {
                                // A message without a date sorts first.
                                if(o1.getDateSent() == null || o2.getDateSent() == null)
                                    return (o1.getDateSent() == null ? 0 : 1) - (o2.getDateSent() == null ? 0 : 1);
                                // Swapping the operands gives descending String order: for o1 "a"
                                // and o2 "b" this returns a positive value, so "b" comes first.
                                // The result is newest first only if the stored date strings sort
                                // in time order.
                                return o2.getDateSent().compareTo(o1.getDateSent());
                            }
                        });

                        // A new adapter is built on every update instead of changing the old one;
                        // the list was created as an ArrayList, so the cast matches the adapter's
                        // parameter.
                        adapter = new MessagesAdapter((ArrayList<Message>) data, getContext());
                        recyclerView.setAdapter(adapter);
                    }

                }catch (Exception e){
                    // Any failure while reading, mapping or sorting the snapshot ends here with a
                    // short toast.
                    Toast.makeText(getContext(), getContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener stops callbacks that would keep touching the views of a destroyed
        // layout; a new view registers a fresh listener in onCreateView.
        query1.removeEventListener(listener);
    }
}
