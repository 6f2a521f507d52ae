/*
 * Robolectric tests for the screens that main opens (search, history as ls, downloads as down) and
 * for main.addDownloaditem saving images under external storage. open() takes the intent main last
 * started, checks its target class and builds that screen from it, so each open() must follow
 * exactly one matching start. Results are read back from each screen's list and from logcat lines
 * under the tag mainlog.
 */
package com.dorlenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9: search, history, downloads and addDownloaditem. */
public class ScreensTest extends AppTestBase {

    static <T extends android.app.Activity> T open(main activity, Class<T> screen) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a later open()
        // sees the next start, not this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, using the intent main sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("mainlog").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void searchShowsMatchingComicsAndRefusesEmptyKeyword() throws Exception {
        main activity = start();
        main.bottomNavigationView.setSelectedItemId(R.id.sou);
        // The nav tab and the uigosearch button each start search; this first open only takes the
        // tab's intent, so the second open checks the button.
        open(activity, search.class);
        activity.findViewById(R.id.uigosearch).performClick();
        search screen = open(activity, search.class);
        RecyclerView list = screen.findViewById(R.id.searchlist);
        ((EditText) screen.findViewById(R.id.searchkey)).setText("远");
        screen.findViewById(R.id.searchbtn).performClick();
        until(() -> list.getAdapter() != null);
        assertEquals(List.of("星海远征", "海贼远航"), MainTest.names(list));

        // With the source dead, any request would add a failure toast, so exactly one toast
        // carrying the empty-name text shows that a blank keyword is refused before any request.
        main.comicSource = deadAddress();
        ((EditText) screen.findViewById(R.id.searchkey)).setText(" ");
        screen.findViewById(R.id.searchbtn).performClick();
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请输入漫画名！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedComicsShowInHistoryNewestFirst() throws Exception {
        main activity = start();
        RecyclerView latest = activity.findViewById(R.id.zjgxlist), ranking = activity.findViewById(R.id.phblist);
        until(() -> latest.getAdapter() != null && ranking.getAdapter() != null);
        // Latest row 1 is tapped before ranking row 0, so newest-first order puts the ranking
        // comic at the top.
        row(latest, 1).performClick();
        row(ranking, 0).performClick();
        activity.findViewById(R.id.history).performClick();
        open(activity, ls.class);
        activity.findViewById(R.id.lsgkjl).performClick();
        ls screen = open(activity, ls.class);
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(List.of("星海远征", "剑与少年"), MainTest.names(list));
    }

    @Test
    public void addDownloaditemSavesImagesAndReportsErrors() throws Exception {
        main activity = start();
        // The server answers 404 for the third URL, so two images should be saved and one should
        // fail.
        main.addDownloaditem(List.of(server.base + "/cover/101.png", server.base + "/cover/102.png", server.base + "/dncomic/none.png"), "热血");
        until(() -> logged("none.png 下载失败"));
        File folder = new File(activity.getExternalFilesDir(null), "Download/热血");
        assertTrue(logged("101.png 下载完成: " + new File(folder, "101.png").getPath()));
        // The saved file must have the same length as the served cover.
        assertEquals(new File("stubs/cover.png").length(), new File(folder, "102.png").length());

        main.bottomNavigationView.setSelectedItemId(R.id.download);
        ListView list = (ListView) ((ViewGroup) open(activity, down.class).findViewById(android.R.id.content)).getChildAt(0);
        // The download list should count only the saved images, 2 of the 3.
        assertEquals("热血（2 张）", list.getAdapter().getItem(0));
    }
}
