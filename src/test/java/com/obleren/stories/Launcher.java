/*
 * Starts the app on a headless Robolectric host and waits for its thumbnails before reporting. A
 * local HTTP server answers each image request from a file, and the activity is set up. The main
 * looper is then pumped until every visible grid cell has a drawable or 100 rounds have passed.
 * After that the file names are printed and the window is drawn into a bitmap saved as PNG. The
 * server is stopped in finally, so the port is released even when a step throws.
 */
package com.obleren.stories;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start, with Robolectric as the Android host: serves stubs/images on the port of the sample
 * data's URLs, launches MainActivity, prints the grid's file names and writes target/screen.png.
 * Run by: mvn -q test -Dtest=Launcher (-Dstories.database=FILE for another database).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/", exchange -> {
            // The request path starts with a slash but is joined to stubs/images rather than taken
            // as absolute, so /ember.png reads stubs/images/ember.png; a missing file throws
            // before any headers go out.
            Path image = Paths.get("stubs/images", exchange.getRequestURI().getPath());
            byte[] body = Files.readAllBytes(image);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            RecyclerView grid = activity.findViewById(R.id.recyclerView);
            // Sleeping gives Picasso's background threads real time, and idling runs the results
            // they posted to the main looper. If loading never completes, the loop simply ends
            // after 100 rounds and the report goes on.
            for (int i = 0; i < 100 && !loaded(grid); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            FirebaseRecyclerAdapter<ImageModel, ?> adapter = (FirebaseRecyclerAdapter<ImageModel, ?>) grid.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                System.out.println(adapter.getItem(i).getFileName());
            }
            View window = activity.getWindow().getDecorView();
            // GraphicsMode NATIVE makes draw render real pixels, sized to the decor view after
            // layout.
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns false for an empty grid, so the wait can't end before the first cells are laid out.
     */
    private static boolean loaded(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return grid.getChildCount() > 0;
    }
}
