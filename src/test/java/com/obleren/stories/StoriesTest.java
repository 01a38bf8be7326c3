/*
 * Exercises the app end to end on Robolectric. Each test first calls start, which writes a small
 * superheroes JSON database to a temporary file, points the stories.database property at it and
 * creates MainActivity. The other helpers tap grid cells, press slideshow buttons, send touch
 * sequences and read the favourites table. Results are seen through views, the latest toast,
 * shadow records and files on external storage, and waitFor polls for those produced off the main
 * thread.
 */
package com.obleren.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The jobs, each run from MainActivity on a database of file:// images from stubs/images. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    /**
     * Base names in the order the grid must show them after sorting, which is also the order
     * passed to start.
     */
    private static final String[] IMAGES = {"ember", "tide", "grove"};
    /**
     * DAY is 24 hours in milliseconds, so neighbouring children's revTimes differ by exactly one
     * day.
     */
    private static final long NOON = 1500033600000L, DAY = 86400000L;

    /**
     * A fresh folder per test holds the database file, so tests never read each other's data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by start; every helper reads it, so start must run first in each test.
     */
    private MainActivity activity;

    /** Child i has fileName names[i], stubs/images/names[i] as URL and revTime -(NOON + (n - i) days); keys run against that order. */
    private void start(String... names) throws IOException {
        StringBuilder json = new StringBuilder("{\"superheroes\":{");
        // Names are written last first. With ember, tide, grove the file lists grove as k1 with
        // -(NOON + 1 day), then tide as k2 with -(NOON + 2 days), then ember as k3 with -(NOON + 3
        // days). Ascending revTime puts ember first, the reverse of both file order and key order,
        // so a grid in ember, tide, grove order can only come from sorting by revTime.
        for (int i = names.length - 1; i >= 0; i--) {
            // A comma follows every child except i = 0, the last one written, which keeps the JSON
            // valid; with no names the loop is skipped and superheroes is an empty object.
            json.append(String.format("\"k%d\":{\"downloadUrl\":\"file://%s\",\"fileName\":\"%s\",\"revTime\":%d}%s",
                    names.length - i, new File("stubs/images/" + names[i]).getAbsolutePath(),
                    names[i], -(NOON + (names.length - i) * DAY), i > 0 ? "," : ""));
        }
        File database = folder.newFile();
        try (FileWriter writer = new FileWriter(database)) {
            writer.write(json + "}}");
        }
        // The database is read from this property when the activity asks for it, so it must be set
        // before setupActivity; each start overwrites the value left by an earlier test.
        System.setProperty("stories.database", database.getPath());
        activity = Robolectric.setupActivity(MainActivity.class);
        // Idling delivers the posted child callbacks that fill the grid.
        idle();
    }

    private void idle() {
        // Runs main-looper tasks due within the next 250 ms of simulated time, including posted
        // database callbacks and short animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Polls for up to 200 rounds, about 4 s of real sleep, for work done on other threads such as
     * image loads or saves. Each round sleeps so those threads progress, then idles to run what
     * they posted; the final assert fails the test if the condition never held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recyclerView);
    }

    private SlideShowFragment open(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // would throw here; the click goes through ImagesViewHolder's listener.
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return (SlideShowFragment) activity.getSupportFragmentManager().findFragmentByTag("slideshow");
    }

    private String text(SlideShowFragment slideshow, int id) {
        return ((TextView) slideshow.getView().findViewById(id)).getText().toString();
    }

    private String category(String fileName) {
        // Reads the favourites table directly through the app's own helper. Only the first
        // matching row is read, and null means no row has that file name.
        Cursor cursor = new SQLiteHelper(activity).getReadableDatabase()
                .rawQuery("SELECT category FROM favourites WHERE fileName = ?", new String[]{fileName});
        String category = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return category;
    }

    private void click(SlideShowFragment slideshow, int id) {
        slideshow.getView().findViewById(id).performClick();
    }

    private void touch(View view, float... xs) {
        for (int i = 0; i < xs.length; i++) {
            // The first x is a down, the last an up and the rest moves, so touch(v, 100, 100) is a
            // tap and touch(v, 100, 101, 100) has a one-pixel move in between; y stays 100 and
            // event i has event time i ms.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xs[i], 100, 0));
        }
        // A full simulated second lets any show or hide animation finish before translations are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void grantStorage() {
        // Saving and sharing only proceed with this grant; without it the slideshow requests the
        // permission instead, as the permission test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void gridShowsChildrenByRevTimeInTwoColumnsAndHidesSpinner() throws Exception {
        // Three names give three children; start explains why this order proves sorting by
        // revTime.
        start("ember.png", "tide.png", "grove.png");
        FirebaseRecyclerAdapter<ImageModel, ?> adapter = (FirebaseRecyclerAdapter<ImageModel, ?>) grid().getAdapter();
        assertEquals(3, adapter.getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(IMAGES[i] + ".png", adapter.getItem(i).getFileName());
        }
        // The default portrait configuration gives two columns.
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        waitFor(() -> ((ImageView) grid().getChildAt(2)).getDrawable() != null);
    }

    /**
     * Robolectric's land qualifier starts the activity in landscape.
     */
    @Test
    @Config(qualifiers = "land")
    public void gridHasFourColumnsInLandscape() throws Exception {
        start("ember.png");
        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    public void spinnerStaysWithoutChildren() throws Exception {
        // With no names the superheroes node is empty, so no child callback arrives and the
        // spinner is never hidden.
        start();
        assertEquals(0, grid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void tapOpensSlideshowAtThatPosition() throws Exception {
        start("ember.png", "tide.png", "grove.png");
        // Position 1 is tide, the second child after sorting. The slideshow receives the whole
        // list, the category label and the tapped position as arguments.
        Bundle arguments = open(1).getArguments();
        assertEquals(1, arguments.getInt("position"));
        assertEquals("Superheroes", arguments.getString("category"));
        ArrayList<ImageModel> images = (ArrayList<ImageModel>) arguments.getSerializable("images");
        assertEquals(3, images.size());
        assertEquals("tide.png", images.get(1).getFileName());
    }

    @Test
    public void longPressAddsFavouriteOnce() throws Exception {
        start("ember.png", "tide.png");
        // Long-pressing tide stores a row with category Superheroes; the second long press finds
        // that row by file name and reports it as already present.
        View thumbnail = grid().findViewHolderForAdapterPosition(1).itemView;
        thumbnail.performLongClick();
        assertEquals("Addedd to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals("Superheroes", category("tide.png"));
        thumbnail.performLongClick();
        assertEquals("Already added to favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideshowLabelsAndImageFollowThePage() throws Exception {
        start("ember.png", "tide.png", "grove.png");
        SlideShowFragment slideshow = open(1);
        ViewPager pager = slideshow.getView().findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // The counter is one-based, so pager item 1 of 3 reads 2 of 3.
        assertEquals("2 of 3", text(slideshow, R.id.lbl_count));
        assertEquals("tide.png", text(slideshow, R.id.title));
        // The expected dates follow negated revTimes: tide at NOON + 2 days reads one day after
        // grove at NOON + 1 day, checked below.
        assertEquals("16/07/2017", text(slideshow, R.id.date));
        waitFor(() -> ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        // Changing the page must update the counter, title and date together.
        pager.setCurrentItem(2);
        idle();
        assertEquals("3 of 3", text(slideshow, R.id.lbl_count));
        assertEquals("grove.png", text(slideshow, R.id.title));
        assertEquals("15/07/2017", text(slideshow, R.id.date));
    }

    @Test
    public void tapTogglesMetaBarAndCounterButDragDoesNot() throws Exception {
        start("ember.png", "tide.png");
        SlideShowFragment slideshow = open(0);
        View pager = slideshow.getView().findViewById(R.id.viewpager);
        View meta = slideshow.getView().findViewById(R.id.MetaInfo);
        View count = slideshow.getView().findViewById(R.id.lbl_count);
        // A tap slides the meta bar down by its full height and the counter up by the same amount.
        touch(pager, 100, 100);
        // A zero height would let the translation checks pass trivially.
        assertTrue(meta.getHeight() > 0);
        assertEquals(meta.getHeight(), meta.getTranslationY(), 0);
        assertEquals(-meta.getHeight(), count.getTranslationY(), 0);
        // A down, a one-pixel move and an up count as a drag and leave both bars where they are.
        touch(pager, 100, 101, 100);
        assertEquals(meta.getHeight(), meta.getTranslationY(), 0);
        // A second tap brings both back to zero translation.
        touch(pager, 100, 100);
        assertEquals(0, meta.getTranslationY(), 0);
        assertEquals(0, count.getTranslationY(), 0);
    }

    @Test
    public void menuButtonShowsAndHidesTheActions() throws Exception {
        start("ember.png");
        SlideShowFragment slideshow = open(0);
        FloatingActionMenu menu = slideshow.getView().findViewById(R.id.FabMenu);
        View menuButton = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The menu's own toggle is the FloatingActionButton child without an id; the four
            // action buttons all have ids.
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                menuButton = menu.getChildAt(i);
            }
        }
        int[] actions = {R.id.FabSave, R.id.FabShare, R.id.FabWallpaper, R.id.FabFavourite};
        // Each click toggles the menu. After idling, the actions are visible while it is open and
        // gone once it is closed.
        menuButton.performClick();
        idle();
        assertTrue(menu.isOpened());
        for (int id : actions) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        menuButton.performClick();
        idle();
        assertFalse(menu.isOpened());
        for (int id : actions) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
    }

    @Test
    public void saveWritesPngToStoriesFolder() throws Exception {
        start("ember.png", "tide.png");
        // Granting first lets save go straight to writing instead of asking.
        grantStorage();
        click(open(1), R.id.FabSave);
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStorageDirectory(), "Stories/tide.png");
        // Decoding a bitmap of the expected width shows that a whole image was written, not an
        // empty file.
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(120, bitmap.getWidth());
    }

    @Test
    public void saveRefusesFileNameOutsideTheFolderAndFailedDownload() throws Exception {
        // The first file name tries to leave the Stories folder through ..; the second names no
        // file in stubs/images, so its download fails.
        start("../images/ember.png", "missing.png");
        grantStorage();
        SlideShowFragment slideshow = open(0);
        click(slideshow, R.id.FabSave);
        waitFor(() -> "Not saved".equals(ShadowToast.getTextOfLatestToast()));
        // Resolved plainly under Stories, ../images/ember.png would land here, so this file must
        // not exist.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "images/ember.png").exists());
        // Clearing the toast record makes the next waitFor see only the second attempt's toast.
        ShadowToast.reset();
        ((ViewPager) slideshow.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        click(slideshow, R.id.FabSave);
        waitFor(() -> "Not saved".equals(ShadowToast.getTextOfLatestToast()));
        // The Stories folder must exist, since list() on a missing folder gives null, and it must
        // be empty after both attempts.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Stories").list().length);
    }

    @Test
    public void shareSendsTheStoredImage() throws Exception {
        start("ember.png", "tide.png");
        grantStorage();
        click(open(1), R.id.FabShare);
        ShadowActivity shadow = shadowOf(activity);
        // The share starts only once the image is stored, which may happen off the main thread, so
        // waitFor polls for it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI that the activity's content resolver can read back.
        assertEquals("content", stream.getScheme());
        assertEquals(120, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream)).getWidth());
    }

    @Test
    public void wallpaperSetsTheImage() throws Exception {
        start("ember.png", "tide.png");
        click(open(1), R.id.FabWallpaper);
        waitFor(() -> "Wallpaper Changed".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's wallpaper shadow records the bitmap set for the system wallpaper.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(120, wallpaper.getWidth());
    }

    @Test
    public void slideshowFavouriteStoresTheImageOnScreenOnce() throws Exception {
        start("ember.png", "tide.png");
        SlideShowFragment slideshow = open(1);
        click(slideshow, R.id.FabFavourite);
        assertEquals("Addedd to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals("Superheroes", category("tide.png"));
        // Only the page on screen is stored; ember, the other child, has no row.
        assertNull(category("ember.png"));
        click(slideshow, R.id.FabFavourite);
        assertEquals("Already added to favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsksForPermissionExplainsDenialAndSavesOnceGranted() throws Exception {
        start("ember.png");
        SlideShowFragment slideshow = open(0);
        click(slideshow, R.id.FabSave);
        // Without a grant, save requests the storage permission instead of saving.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric never answers the request, so the test delivers the denial itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is required to save and share stories", ShadowToast.getTextOfLatestToast());
        // The denial also shows an AppCompat alert whose title view carries the appcompat
        // alertTitle id.
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Permission Required", title.getText().toString());
        // Idling gives any pending save a chance to run before the check that nothing was written.
        idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Stories/ember.png").exists());
        grantStorage();
        // After granting, the same button saves without another request.
        click(slideshow, R.id.FabSave);
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Stories/ember.png").exists());
    }

    @Test
    public void emptySlideshowDismissesItself() throws Exception {
        // Even with no children, start is still needed for the activity and its fragment manager.
        start();
        SlideShowFragment slideshow = SlideShowFragment.newInstance();
        Bundle arguments = new Bundle();
        arguments.putSerializable("images", new ArrayList<ImageModel>());
        slideshow.setArguments(arguments);
        slideshow.show(activity.getSupportFragmentManager(), "slideshow");
        idle();
        // With an empty list there is nothing to show, so the fragment must remove itself once the
        // looper runs.
        assertFalse(slideshow.isAdded());
    }
}
