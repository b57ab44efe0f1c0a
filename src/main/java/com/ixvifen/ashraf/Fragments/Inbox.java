/*
 * Lists the received messages: onCreateView builds a one-column vertical list and starts a
 * FetchData task that is given this fragment and its context. The public methods
 * showProgressDialog, showMessages and hideProgressDialog update the list and its loading state.
 * When the view goes, onDestroyView stops the task and closes the dialog.
 */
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

import com.ixvifen.ashraf.Adapters.InboxAdapter;
import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.R;
import com.ixvifen.ashraf.others.FetchData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The messages received by the signed-in user, oldest first, as FetchData loads them.
 */
public class Inbox extends Fragment {

    private InboxAdapter adapter;
    private RecyclerView recyclerView;
    private TextView txtNoMessages;
    private ProgressDialog mProgressDialog;
    private FetchData fetchData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);

        Locale.setDefault(new Locale("en", "US"));

        //recyclerView
        this.recyclerView = rootView.findViewById(R.id.inbox_recycler_view);
        // Row changes never resize the list itself, so RecyclerView can skip measuring it again on
        // each update.
        recyclerView.setHasFixedSize(true);
        // A staggered grid with one span behaves as a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        txtNoMessages = rootView.findViewById(R.id.txtNoMessages);

        // Shows the progress dialog, then the messages each time they load.
        fetchData = new FetchData(this, getContext());
        fetchData.execute();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each time the tab is shown again the view is rebuilt and a new task starts, so the old
        // task is stopped here. MessagingTest checks that the number of attached listeners stays
        // the same across tab switches.
        fetchData.stop();
        hideProgressDialog();
    }

    /**
     * Builds a fresh adapter on every call rather than updating the old one. The list passed in
     * must be an ArrayList, or the cast throws ClassCastException.
     */
    public void showMessages(List<Message> data) {
        if (data.isEmpty()) {
            txtNoMessages.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // A message may arrive while the empty text shows.
            txtNoMessages.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new InboxAdapter((ArrayList<Message>) data, getContext(), getActivity());
            recyclerView.setAdapter(adapter);
        }
    }

    public void showProgressDialog() {
        // Created once and then reused, so repeated calls show the same dialog instead of stacking
        // new ones.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage("Loading");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // The dialog is null until the first show, and the isShowing check skips a dialog that is
        // already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
