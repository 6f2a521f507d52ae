package com.dorlenix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (mvn -B test -Dtest=Start): main on the stand-in; prints its lists, writes target/home.png and comic.png. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void run() throws Exception {
        main activity = start();
        RecyclerView latest = activity.findViewById(R.id.zjgxlist), ranking = activity.findViewById(R.id.phblist);
        until(() -> latest.getAdapter() != null && ranking.getAdapter() != null && main.comiclists.getAdapter() != null);
        print("最近更新", latest, R.id.comicname);
        print("排行榜", ranking, R.id.phbname);
        settle();
        screenshot(activity, "target/home.png");
        main.bottomNavigationView.setSelectedItemId(R.id.comic);
        print("分类", main.taglists, R.id.tagtitle);
        print("漫画", main.comiclists, R.id.comicname);
        settle();
        screenshot(activity, "target/comic.png");
    }

    static void print(String title, RecyclerView list, int textId) {
        StringBuilder line = new StringBuilder(title).append(":");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            line.append(' ').append(((TextView) row(list, i).findViewById(textId)).getText());
        }
        System.out.println(line);
    }

    static void screenshot(main activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: " + file);
    }
}
