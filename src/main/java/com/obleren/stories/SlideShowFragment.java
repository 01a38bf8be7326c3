/*
 * Shows a full-screen dialog that pages through a list of images given in its arguments, with a
 * caption giving the position, file name and date of the current image. onCreate reads the list,
 * start position and category from the arguments, and onCreateView binds the pager and buttons to
 * them. A page-change listener, added in onResume and removed in onPause, keeps selectedPosition
 * and the caption in step, so every button acts on the page shown. Save, share and wallpaper fetch
 * the image URL in AsyncTasks, showing the loader while they work; save and share first require
 * storage permission. A tap with no movement on the pager slides the caption bars out of view or
 * back in.
 */
package com.obleren.stories;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SlideShowFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = SlideShowFragment.class.getSimpleName();
    private static final int MY_PERMISSION = 123;
    private boolean permissionGranted = false;
    /**
     * Static, so it is shared by every instance of this fragment; onCreate replaces it with the
     * list from the arguments.
     */
    private static ArrayList<ImageModel> images;
    private MyViewPagerAdapter myViewPagerAdapter;
    private ViewPager viewPager;
    private TextView lblCount, lblTitle, lblDate;
    private LinearLayout metaInfo;
    /**
     * Index of the page on screen, rewritten by displayMetaInfo on each page change and read by
     * every button handler.
     */
    private int selectedPosition = 0;
    /**
     * disX and disY hold the movement since the previous touch event, not since the finger went
     * down.
     */
    private float initX = 0, initY = 0, disX = 0, disY = 0;
    /**
     * Set on ACTION_DOWN and cleared by any move with nonzero displacement, so only a still tap
     * toggles the caption.
     */
    private boolean touched = true;
    private boolean visible = true;
    /**
     * Written by both DownloadImage and ShareImageTask, so it holds the bitmap from whichever task
     * wrote it last.
     */
    private Bitmap bm;
    private MKLoader mProgressBar;
    private FloatingActionMenu fabMenu;
    /**
     * Passed on with the favourite entry when the favourite button is used.
     */
    private String category;

    /**
     * The caller must set arguments holding "images", "position" and "category" before the
     * fragment is created, because onCreate reads all three.
     */
    static SlideShowFragment newInstance() {
        return new SlideShowFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_image_slider, container, false);
        viewPager = v.findViewById(R.id.viewpager);
        lblCount = v.findViewById(R.id.lbl_count);
        lblTitle = v.findViewById(R.id.title);
        lblDate = v.findViewById(R.id.date);
        metaInfo = v.findViewById(R.id.MetaInfo);
        mProgressBar = v.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        initializeFabButtons(v);

        myViewPagerAdapter = new MyViewPagerAdapter(images, getContext());
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.setOnTouchListener(this);

        // Moves to the start position read from the arguments and fills the caption for it.
        setCurrentItem(selectedPosition);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs to happen in onCreate, before the dialog is built, for the full-screen theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenTheme);
        images = new ArrayList<>();
        getIntentData();
    }

    @Override
    public void onClick(View view) {
        ImageModel cImage = images.get(selectedPosition);
        // Sets permissionGranted at once only when permission is already held; otherwise it starts
        // a request and this click does nothing, so the user has to tap again after granting.
        checkPermission();

        if (permissionGranted) {
            switch (view.getId()) {
                case R.id.FabSave:
                    DownloadImage downloadImage = new DownloadImage();
                    // AsyncTask parameters here are all Strings, so the position travels as text
                    // and doInBackground parses it back.
                    downloadImage.execute(cImage.getDownloadUrl(), String.valueOf(selectedPosition));
                    break;
                case R.id.FabShare:
                    new ShareImageTask().execute();
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        myViewPagerAdapter.notifyDataSetChanged();
        // Paired with the add in onResume, so the listener is registered once per visible period.
        viewPager.removeOnPageChangeListener(viewPagerPageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With nothing to show, the dialog closes straight away.
        if (images.size() <= 0) {
            getDialog().dismiss();
        }
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
    }

    private void getIntentData() {
        // The cast expects the "images" entry to be an ArrayList of ImageModel; a missing
        // "position" reads as 0.
        images = (ArrayList<ImageModel>) getArguments().getSerializable("images");
        selectedPosition = getArguments().getInt("position");
        category = getArguments().getString("category");
    }

    //	page change listener
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, true);
        // Uses selectedPosition rather than position; the two are equal when called from
        // onCreateView.
        displayMetaInfo(selectedPosition);
    }

    private void displayMetaInfo(int position) {
        // updating image count
        lblCount.setText((position + 1) + " of " + images.size());
        // Stored before the lookup, so the buttons target this page even if the lookup below
        // throws.
        selectedPosition = position;
        try {

            // getting image object from selected position
            ImageModel image = images.get(position);

            // updating image title and date
            lblTitle.setText(image.getFileName());
            // revTime is negated before formatting, so a stored -86400000 is read as 86400000 ms
            // after the epoch.
            lblDate.setText(getDate(-1L * image.getRevTime(), "dd/MM/yyyy"));
        } catch (IndexOutOfBoundsException exec) {
            Log.e(TAG, "Index out of bound");
        }

    }

    private String getDate(long millisec, String dateFormat) {
        // Locale.US keeps the digits and separators fixed; the time zone is the device default
        // from Calendar.getInstance().
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);
        return formatter.format(calendar.getTime());
    }

    private void initializeFabButtons(View v) {

        final FloatingActionButton saveFab = v.findViewById(R.id.FabSave);
        final FloatingActionButton shareFab = v.findViewById(R.id.FabShare);
        // Save and share go through this fragment's onClick and its permission check; wallpaper
        // and favourite have their own listeners.
        shareFab.setOnClickListener(this);
        saveFab.setOnClickListener(this);

        final FloatingActionButton wallpaperFab = v.findViewById(R.id.FabWallpaper);
        wallpaperFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current page at click time; no storage permission check is made on
                // this path.
                ImageModel cImage = images.get(selectedPosition);
                SetWallpaper wallpaperImage = new SetWallpaper();
                wallpaperImage.execute(cImage.getDownloadUrl());
            }
        });

        final FloatingActionButton addToFavouritesFab = v.findViewById(R.id.FabFavourite);
        addToFavouritesFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SQLiteHelper db = new SQLiteHelper(getContext());
                // Favourites are matched by file name, so two images with the same file name count
                // as one entry.
                if (db.checkAvailability(images.get(selectedPosition).getFileName()))
                    Toast.makeText(getContext(),"Already added to favourites",Toast.LENGTH_SHORT).show();
                else {
                    db.insertFavourite(images.get(selectedPosition),category);
                    Toast.makeText(getContext(),"Addedd to favourites",Toast.LENGTH_SHORT).show();
                }
            }
        });

        fabMenu = v.findViewById(R.id.FabMenu);
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "Fab menu clicked");
                // Child buttons are hidden before the menu closes and shown after it opens,
                // keeping them in step with the menu state.
                if (fabMenu.isOpened()) {
                    saveFab.setVisibility(View.GONE);
                    wallpaperFab.setVisibility(View.GONE);
                    shareFab.setVisibility(View.GONE);
                    addToFavouritesFab.setVisibility(View.GONE);
                    fabMenu.close(true);
                } else {
                    fabMenu.open(true);
                    saveFab.setVisibility(View.VISIBLE);
                    wallpaperFab.setVisibility(View.VISIBLE);
                    shareFab.setVisibility(View.VISIBLE);
                    addToFavouritesFab.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case (MotionEvent.ACTION_DOWN):
                initX = motionEvent.getX();
                initY = motionEvent.getY();
                touched = true;
                break;
            case (MotionEvent.ACTION_UP):
                // touched is still true only if no ACTION_MOVE since ACTION_DOWN changed the
                // coordinates.
                if (touched) {
                    if (visible) {
                        // Slides the bottom bar down and the count label up by the bar's height;
                        // with a 120 px bar, metaInfo goes to +120 and lblCount to -120.
                        metaInfo.animate().translationY(metaInfo.getHeight());
                        lblCount.animate().translationY(-1 * metaInfo.getHeight());
                        visible = false;
                    } else {
                        metaInfo.animate().translationY(0);
                        lblCount.animate().translationY(0);
                        visible = true;
                    }
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                disX = motionEvent.getX() - initX;
                disY = motionEvent.getY() - initY;
                // Resetting the origin on every move makes disX and disY per-event deltas.
                initX = motionEvent.getX();
                initY = motionEvent.getY();
                if (disX != 0 || disY != 0)
                    touched = false;
                break;
            case (MotionEvent.ACTION_CANCEL):
                break;
        }
        // Returning false leaves the event to the ViewPager, so swiping still works after this
        // handler runs.
        return false;
    }

    /**
     * Takes the image URL and the page position as text, and returns true only if the decoded
     * bitmap was written to a file.
     */
    private class DownloadImage extends AsyncTask<String, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String imageUrl = strings[0];
            int position = Integer.parseInt(strings[1]);
            // Cleared first so a failed download cannot save a bitmap left by an earlier task.
            bm = null;
            try {
                InputStream is = new URL(imageUrl).openStream();
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // decodeStream yields null when the bytes cannot be decoded, which is reported as "Not
            // saved".
            if (bm != null) {
                // Uses the position captured at click time, so paging during the download still
                // names the file after the image that was clicked.
                return saveImage(position);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), saved ? "Saved" : "Not saved", Toast.LENGTH_SHORT).show();
        }

        private boolean saveImage(int position) {
            ImageModel currentImage = images.get(position);
            // Files go into a "Stories" folder at the top of external storage, which is created on
            // first use.
            File root = new File(Environment.getExternalStorageDirectory(), "Stories");
            if (!root.exists())
                root.mkdirs();
            File file = new File(root, currentImage.getFileName());
            // A file name such as "../x.png" resolves outside the folder and is refused.
            if (!isWithin(root, file)) {
                Log.e(TAG, "Invalid file name");
                return false;
            }
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect; compress returns whether
                // the write succeeded.
                return bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (outStream != null)
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. The separator is
         * appended so that "/a/StoriesX/b.png" does not pass as inside "/a/Stories".
         */
        private boolean isWithin(File base, File file) {
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }



    /**
     * Streams the URL straight into WallpaperManager, which does the decoding, so no bitmap is
     * kept in this fragment.
     */
    private class SetWallpaper extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return setWallpaper(strings[0]);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            super.onPostExecute(changed);
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), changed ? "Wallpaper Changed" : "Wallpaper not changed", Toast.LENGTH_SHORT).show();
        }

        private boolean setWallpaper(String url) {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());
                InputStream is = new URL(url).openStream();
                wallpaperManager.setStream(is);
                is.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Downloads the current image into bm in the background, then on the main thread stores it in
     * the shared media store and offers it through an ACTION_SEND intent.
     */
    public class ShareImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Reads selectedPosition when the task runs, not when the button was pressed.
            ImageModel cImage = images.get(selectedPosition);
            // Reset so that a failed download shares nothing instead of an earlier task's bitmap.
            bm = null;

            try {
                URL imgUrl = new URL(cImage.getDownloadUrl());
                InputStream is = imgUrl.openConnection().getInputStream();
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressBar.setVisibility(View.GONE);
            // If the download failed nothing is shown, since no toast is raised on this branch.
            if (bm != null) {
                // insertImage adds the bitmap to the device gallery and returns a content URI
                // string for it.
                String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bm, "stories", null);
                shareImage(path);
            }
        }

        private void shareImage(String url) {
            // insertImage returns null when the image could not be stored
            if (url == null)
                url = "";
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            i.setType("image/*");
            // An empty string marks a failed insert, so a toast is shown instead of starting the
            // send intent.
            if (!url.equals(""))
                startActivity(i);
            else
                Toast.makeText(getContext(), "Image not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * permissionGranted becomes true only when the permission is already held; a request is
     * answered later in onRequestPermissionsResult.
     */
    private void checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            // The fragment's own requestPermissions is used, so the answer comes back to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION);
        } else {
            permissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION:
                // Only a denial is handled; after a grant nothing is re-run, and the user repeats
                // the tap.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getContext(), "Permission is required to save and share stories", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Permission Required");
                    alert.setMessage("Storage permission is required to save and share stories. Please grant permission in order for the app to work smoothly");
                    // The OK button only closes the dialog.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    alert.show();
                }
        }
    }
}
