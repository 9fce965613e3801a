/*
 * Shows recent announcements in a RecyclerView backed by a FirebaseUI adapter. The adapter streams
 * the query results live and creates an AnnouncementHolder per row, binding each row's
 * Announcement to it. A separate one-shot read of the whole announcements node only logs its
 * contents.
 */
package com.elvovia.rewardstobitcoin;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class AnnouncementsActivity extends AppCompatActivity {
    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    RecyclerView mRecyclerView;
    TextView ann1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announcements_layout);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();

        mRecyclerView = findViewById(R.id.announcementsrv);

        // Sorting by revtime and keeping the last 50 selects the 50 entries with the largest
        // revtime. The adapter lists them in ascending revtime order.
        Query query = FirebaseDatabase.getInstance()
                .getReference()
                .child("iapannouncements").orderByChild("revtime").limitToLast(50);

        FirebaseRecyclerOptions<Announcement> options =
                new FirebaseRecyclerOptions.Builder<Announcement>()
                        .setQuery(query, Announcement.class)
                        .setLifecycleOwner(this)
                        .build();

        FirebaseRecyclerAdapter<Announcement, AnnouncementHolder> recyclerAdapter = new FirebaseRecyclerAdapter<Announcement, AnnouncementHolder>(options) {
            @Override
            public AnnouncementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Passing parent with attachToRoot false lets the row use the parent's layout
                // params while the RecyclerView does the attaching.
                return new AnnouncementHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.announcement, parent, false));
            }

            @Override
            protected void onBindViewHolder(@NonNull AnnouncementHolder holder, int position, @NonNull Announcement model) {
                holder.bind(model);
            }

            @Override
            public void onDataChanged() {

            }
        };
        mRecyclerView.setAdapter(recyclerAdapter);

        // Reads the full node rather than the 50-item query, and only for logging; the list does
        // not depend on it.
        firebaseDatabase.getReference().child("iapannouncements").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.e("AA", "got iapannouncements: " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }
}
