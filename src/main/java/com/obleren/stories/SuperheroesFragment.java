/*
 * Shows a grid of thumbnails from the "superheroes" node of a Firebase Realtime Database, ordered
 * by revTime. Tapping an item opens SlideShowFragment, and a long press adds the item to
 * favourites. Two readers share one query: a FirebaseRecyclerAdapter fills the grid, and a
 * ChildEventListener attached in onResume and detached in onPause copies each child into
 * imageList. The tap and long-press handlers index imageList by adapter position, so they depend
 * on that list being filled. The list is cleared in onPause and filled again because Firebase
 * delivers existing children to onChildAdded when the listener is re-attached.
 */
package com.obleren.stories;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

public class SuperheroesFragment extends Fragment {

    private RecyclerView imagesRecyclerView;
    private ArrayList<ImageModel> imageList;
    private ChildEventListener mChildEventListener;
    private Query dbquery;
    private MKLoader spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_layout, container, false);
        imagesRecyclerView = view.findViewById(R.id.recyclerView);
        Utilities utilities = new Utilities();

        spinner = view.findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);

        imagesRecyclerView.setHasFixedSize(true);
        // Column count comes from Utilities, depending on screen orientation.
        imagesRecyclerView.setLayoutManager(new CustomGridLayout(getContext(), utilities.getRowcount(getContext())));

        imageList = new ArrayList<>();
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        // Built once per view and shared by the adapter and the child listener, so both see the
        // same order.
        dbquery = mDatabase.getReference().child("superheroes").orderByChild("revTime");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stays visible until the first thumbnail is bound in populateViewHolder.
        spinner.setVisibility(View.VISIBLE);
        FirebaseRecyclerAdapter<ImageModel, ImagesViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<ImageModel, ImagesViewHolder>(
                ImageModel.class,
                R.layout.gallery_thumbnail,
                ImagesViewHolder.class,
                dbquery) {
            @Override
            protected void populateViewHolder(ImagesViewHolder viewHolder, ImageModel model, int position) {
                viewHolder.setDownloadUrl(model.getDownloadUrl());
                spinner.setVisibility(View.GONE);
            }

            @Override
            public ImagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImagesViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
                viewHolder.setOnClickListener(new ImagesViewHolder.ClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Bundle bundle = new Bundle();
                        // The whole list goes to the slideshow, and the grid position picks the
                        // start page; both come from the same ordered query.
                        bundle.putSerializable("images", imageList);
                        bundle.putInt("position", position);
                        bundle.putString("category", "Superheroes");

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        SlideShowFragment newFragment = SlideShowFragment.newInstance();
                        newFragment.setArguments(bundle);
                        newFragment.show(ft, "slideshow");
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        SQLiteHelper db = new SQLiteHelper(getContext());
                        // Favourites are matched by file name, the same check the slideshow's
                        // favourite button uses.
                        if (db.checkAvailability(imageList.get(position).getFileName())) {
                            Toast.makeText(getContext(), "Already added to favourites", Toast.LENGTH_SHORT).show();
                        } else {
                            db.insertFavourite(imageList.get(position), "Superheroes");
                            Toast.makeText(getContext(), "Addedd to favourites", Toast.LENGTH_SHORT).show();
                        }
                    }

                });
                return viewHolder;
            }
        };
        imagesRecyclerView.setAdapter(firebaseRecyclerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        attachDBListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before detaching so that the re-attach in onResume, which replays every child,
        // does not add duplicates.
        imageList.clear();
        detachDBListener();
    }

    private void attachDBListener() {
        // The null check stops a second listener from being attached while one is active.
        if (mChildEventListener == null) {
            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);
                    imageList.add(imageModel);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            dbquery.addChildEventListener(mChildEventListener);
        }
    }

    private void detachDBListener() {
        if (mChildEventListener != null) {
            dbquery.removeEventListener(mChildEventListener);
            // Reset so the next attachDBListener builds and registers a fresh listener.
            mChildEventListener = null;
        }
    }
}
