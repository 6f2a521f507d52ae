/*
 * Lists each folder under Download/ of the app's external files, in sorted order, as a plain text
 * row with the count of its entries. It reads the disk once, when the screen is created.
 */
package com.dorlenix.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The downloads: each folder under Download/ of the app's external files, with its number of images. */
public class down extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        // Only directories pass the filter; a missing Download folder or unavailable storage gives
        // null, and the screen shows an empty list.
        File[] folders = new File(getExternalFilesDir(null), "Download").listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            // list() counts every entry in the folder, files and subfolders alike; a folder with
            // 12 files gives its name followed by "（12 张）".
            for (File folder : folders) rows.add(folder.getName() + "（" + folder.list().length + " 张）");
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
