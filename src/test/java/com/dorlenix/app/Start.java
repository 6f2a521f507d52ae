/*
 * Starts main, waits until the latest, ranking and comic lists all have adapters, then prints each
 * list's row texts to standard output, switching to the comic tab before printing tags and comics.
 */
package com.dorlenix.app;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** The start (mvn -B test -Dtest=Start): main on the stand-in server; prints its lists. */
public class Start extends AppTestBase {

    @Test
    public void run() throws Exception {
        main activity = start();
        RecyclerView latest = activity.findViewById(R.id.zjgxlist), ranking = activity.findViewById(R.id.phblist);
        until(() -> latest.getAdapter() != null && ranking.getAdapter() != null && main.comiclists.getAdapter() != null);
        print("最近更新", latest, R.id.comicname);
        print("排行榜", ranking, R.id.phbname);
        main.bottomNavigationView.setSelectedItemId(R.id.comic);
        print("分类", main.taglists, R.id.tagtitle);
        print("漫画", main.comiclists, R.id.comicname);
    }

    /**
     * Builds one line, the title followed by each row's text from the view with id textId, fetched
     * through row(); the list's adapter must already be set, or getItemCount throws.
     */
    static void print(String title, RecyclerView list, int textId) {
        StringBuilder line = new StringBuilder(title).append(":");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            line.append(' ').append(((TextView) row(list, i).findViewById(textId)).getText());
        }
        System.out.println(line);
    }
}
