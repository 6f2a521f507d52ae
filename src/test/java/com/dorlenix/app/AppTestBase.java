package com.dorlenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.ComicServer;

/** Starts the stand-in server and points main at it; helpers to wait for OkHttp's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ComicServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = new ComicServer();
    }

    @Before
    public void pointAtServer() throws Exception {
        main.comicSource = server.base + "/bqgmh/bqgmh.php";
        main.configHost = server.base + "/dncomic/";
        main.oneTagid = null;
        main.page = 1;
        main.tagposition = 0;
        main.weburl = null;
        server.appJson = java.nio.file.Files.readString(java.nio.file.Paths.get("stubs/app.json"));
    }

    /** Lets this test's calls end, so that no late answer reaches the next test's screen through main's static fields. */
    @After
    public void letCallsEnd() throws InterruptedException {
        for (int i = 0; i < 300 && main.client != null && main.client.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(10);
    }

    static main start() {
        return Robolectric.buildActivity(main.class).setup().get();
    }

    /** Lets OkHttp's threads answer and the main looper (and its clock) run, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets answers arrive, covers load and the screen lay out. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String deadAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/bqgmh/bqgmh.php";
        }
    }

    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
