/*
 * Robolectric tests that drive the main activity through its home tab, comic tab, tag choice, and
 * SmartRefreshLayout refresh and load-more, checking views, adapters, dialogs and toasts. Each
 * test begins with start() and then reads and changes state through main's static fields
 * (comicSource, bottomNavigationView, taglists, comiclists, smart, page, oneTagid), so assigning
 * main.comicSource redirects every later request. Background loads are awaited with until(...) on
 * a visible effect before asserting: an adapter being set, a toast text, or the refresh state
 * returning to None. The names, progress and openComicPart helpers are shared here, and
 * ScreensTest reuses names.
 */
package com.dorlenix.app;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.app.adapter.comic;
import com.dorlenix.app.list.list_comic;
import com.dorlenix.app.tool.NavigationBarHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: start, home tabs, comic part, choosing a tag, refresh and load-more. */
public class MainTest extends AppTestBase {

    /**
     * Reads comic names from the adapter's backing list rather than from bound rows, so it sees
     * every item, not only rows laid out; it throws ClassCastException if the adapter is not a
     * comic and NullPointerException before any adapter is set.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (list_comic item : ((comic) list.getAdapter()).getComicList()) names.add(item.name);
        return names;
    }

    /**
     * Returns the first ProgressDialog among all dialogs shown so far, whether or not it is still
     * showing; Optional.get throws NoSuchElementException if none was shown, so call it only after
     * start().
     */
    static ProgressDialog progress() {
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
    }

    /**
     * Switches tabs through main's static navigation bar and waits for the comic list's adapter,
     * the starting point the tag and paging tests need.
     */
    static main openComicPart() throws Exception {
        main activity = start();
        main.bottomNavigationView.setSelectedItemId(R.id.comic);
        until(() -> main.comiclists.getAdapter() != null);
        return activity;
    }

    @Test
    public void startShowsHomeAboveTheSystemBar() {
        main activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lhome).getVisibility());
        BottomNavigationView bar = activity.findViewById(R.id.bnav);
        assertTrue(bar.getMenu().getItem(0).isChecked());
        ColorStateList tint = bar.getItemIconTintList();
        // The checked state should map to zhuse; an empty state array matches only the default
        // entry, expected to be huise, and the 0 is returned only if nothing matches.
        assertEquals(activity.getColor(R.color.zhuse), tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(activity.getColor(R.color.huise), tint.getColorForState(new int[0], 0));
        // The bar must sit above the system navigation bar, so its bottom margin must equal the
        // height the helper reports.
        assertEquals(NavigationBarHelper.getNavigationBarHeight(activity), ((LinearLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
    }

    @Test
    public void homeTabsShowLatestAndRanking() throws Exception {
        main activity = start();
        RecyclerView latest = activity.findViewById(R.id.zjgxlist), ranking = activity.findViewById(R.id.phblist);
        until(() -> latest.getAdapter() != null && ranking.getAdapter() != null);
        assertEquals("星海远征", names(latest).get(0));
        assertEquals(12, latest.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) latest.getLayoutManager()).getSpanCount());
        View first = row(ranking, 0);
        assertEquals("1", ((TextView) first.findViewById(R.id.rank)).getText().toString());
        assertEquals("星海远征", ((TextView) first.findViewById(R.id.phbname)).getText().toString());

        TextView zjgx = activity.findViewById(R.id.zjgx), phb = activity.findViewById(R.id.phb);
        // The selected tab is shown two ways, by its list being visible and by a larger text size
        // than the other tab; clicking each tab in turn checks both directions.
        phb.performClick();
        assertEquals(View.GONE, latest.getVisibility());
        assertEquals(View.VISIBLE, ranking.getVisibility());
        assertTrue(phb.getTextSize() > zjgx.getTextSize());
        zjgx.performClick();
        assertEquals(View.VISIBLE, latest.getVisibility());
        assertEquals(View.GONE, ranking.getVisibility());
        assertTrue(zjgx.getTextSize() > phb.getTextSize());
    }

    @Test
    public void deadServerDismissesProgressShowsErrorAndHomeTriesAgain() throws Exception {
        // Set before start() so that even the first home requests go to the unreachable address.
        main.comicSource = deadAddress();
        main activity = start();
        ProgressDialog progress = progress();
        until(() -> "请求失败！无网络或服务器未响应！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        RecyclerView latest = activity.findViewById(R.id.zjgxlist), ranking = activity.findViewById(R.id.phblist);
        // No adapter may be set for the latest list after the failed request.
        assertSame(null, latest.getAdapter());
        // The activity is not restarted here, so the wait passes only if the home page requests
        // again by itself and fills both lists.
        main.comicSource = server.base + "/bqgmh/bqgmh.php";
        until(() -> latest.getAdapter() != null && ranking.getAdapter() != null);
    }

    @Test
    public void answersWithoutListCrashNothingAndDismissProgress() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Installs a process-wide handler that collects uncaught exceptions, so a crash on a
        // background thread appears in crashes and fails the final equals.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Points comic requests at the config path, so the reply is app.json rather than a list
        // built by the server's comics handler.
        main.comicSource = server.base + "/dncomic/app.json";
        start();
        until(() -> !progress().isShowing());
        // Crashes are checked only after the dialog closes and settle() runs, so late callbacks
        // get a chance to add to the list first.
        settle();
        assertEquals(List.of(), crashes);
    }

    @Test
    public void comicPartShowsTagsAndDefaultTagComics() throws Exception {
        main activity = start();
        // The loading dialog should be up right after start, before the comic tab is opened.
        assertTrue(org.robolectric.Shadows.shadowOf(progress()).getMessage().toString().contains("正在加载中"));
        main.bottomNavigationView.setSelectedItemId(R.id.comic);
        until(() -> main.comiclists.getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.lhome).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lcomic).getVisibility());
        assertFalse(progress().isShowing());
        assertEquals("热血", ((TextView) row(main.taglists, 0)).getText().toString());
        assertEquals("恋爱", ((TextView) row(main.taglists, 2)).getText().toString());
        // With no tag tapped, the comic part should load tag id 3, and the next line expects that
        // tag's comics in server order.
        assertEquals("3", main.oneTagid);
        assertEquals(List.of("星海远征", "剑与少年", "烈焰战记", "龙骑士", "铁拳传说", "风之旅人"), names(main.comiclists));
        assertEquals(main.Lie, ((GridLayoutManager) main.comiclists.getLayoutManager()).getSpanCount());
        main.bottomNavigationView.setSelectedItemId(R.id.homes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lhome).getVisibility());
    }

    @Test
    public void tappingATagLoadsItsComicsAndMarksIt() throws Exception {
        main activity = openComicPart();
        // Row 1 is the second tag; waiting for a name found only in that tag shows that its list
        // has replaced the default one.
        row(main.taglists, 1).performClick();
        until(() -> names(main.comiclists).contains("猫咪日记"));
        assertEquals(List.of("猫咪日记", "办公室趣事"), names(main.comiclists));
        assertEquals("2", main.oneTagid);
        // The chosen tag must turn zhuse while the others go back to huise.
        assertEquals(activity.getColor(R.color.zhuse), ((TextView) row(main.taglists, 1)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.huise), ((TextView) row(main.taglists, 0)).getCurrentTextColor());
    }

    @Test
    public void refreshReplacesLoadMoreAppendsEmptyPageKeeps() throws Exception {
        openComicPart();
        comic first = (comic) main.comiclists.getAdapter();
        // A refresh must build a new adapter, so the wait compares identity with the first one and
        // also waits for the layout to go idle.
        main.smart.autoRefresh();
        until(() -> main.comiclists.getAdapter() != first && main.smart.getState() == RefreshState.None);
        comic refreshed = (comic) main.comiclists.getAdapter();
        assertEquals(6, refreshed.getItemCount());
        // Load-more must append to the same adapter: at six per page, page 2 of the default tag
        // holds items 7 and 8.
        main.smart.autoLoadMore();
        until(() -> refreshed.getItemCount() == 8 && main.smart.getState() == RefreshState.None);
        assertSame(refreshed, main.comiclists.getAdapter());
        assertEquals(List.of("天空之城", "海贼远航"), names(main.comiclists).subList(6, 8));
        // Page 3 starts at (3-1)*6 = 12, beyond the 8 comics, so ComicServer answers an empty
        // list; the count stays at 8 and the adapter is kept.
        main.smart.autoLoadMore();
        // Waiting for page 3 first shows that the request was made before the test checks that the
        // indicator finished.
        until(() -> main.page == 3);
        until(() -> main.smart.getState() == RefreshState.None);
        assertSame(refreshed, main.comiclists.getAdapter());
        assertEquals(8, refreshed.getItemCount());
    }

    @Test
    public void failedPageFinishesIndicatorsAndShowsError() throws Exception {
        openComicPart();
        // Redirected after the first page loaded, so only the load-more request fails.
        main.comicSource = deadAddress();
        main.smart.autoLoadMore();
        until(() -> "漫画加载失败！请点击其他分类重试！".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> main.smart.getState() == RefreshState.None);
        // The six items already shown must survive the failed page.
        assertEquals(6, main.comiclists.getAdapter().getItemCount());
    }
}
