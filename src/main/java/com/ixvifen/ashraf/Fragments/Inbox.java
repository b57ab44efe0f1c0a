package com.ixvifen.ashraf.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvifen.ashraf.Adapters.InboxAdapter;
import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.R;
import com.ixvifen.ashraf.others.FetchData;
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

/**
 * The messages received by the signed-in user, oldest first.
 */
public class Inbox extends Fragment {

    private InboxAdapter adapter;
    private RecyclerView recyclerView;
    private TextView txtNoMessages;
    private ProgressDialog mProgressDialog;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    final String uid = mAuth.getCurrentUser().getUid();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);

        Locale.setDefault(new Locale("en", "US"));

        //recyclerView
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.inbox_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        txtNoMessages = (TextView) rootView.findViewById(R.id.txtNoMessages);

        // Shows the progress dialog while the messages are fetched.
        new FetchData(this, getContext()).execute();

        //populate ArrayList
        final Query query1 = FirebaseDatabase.getInstance().getReference("messages").orderByChild("receiverId").equalTo(uid);
        query1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if ((int) dataSnapshot.getChildrenCount() == 0) {
                        txtNoMessages.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        // A message may arrive while the empty text shows.
                        txtNoMessages.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        final HashMap<String, Message> results = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Message>>() {
                        });
                        List<Message> data = new ArrayList<>(results.values());

                        // oldest first, as FetchData orders them
                        Collections.sort(data, new Comparator<Message>() {
                            @Override
                            public int compare(Message o1, Message o2) {
                                if (o1.getDateSent() == null || o2.getDateSent() == null)
                                    return 0;
                                return o1.getDateSent().compareTo(o2.getDateSent());
                            }
                        });

                        adapter = new InboxAdapter((ArrayList<Message>) data, getContext(), getActivity());
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.SomethingWrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return rootView;
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage("Loading");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
