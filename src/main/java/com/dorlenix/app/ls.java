package com.dorlenix.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.app.adapter.comic;
import com.dorlenix.app.list.list_comic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The history: every comic tapped, from all the day files beside main.YmdFile, newest first. */
public class ls extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<JSONObject> taps = new ArrayList<>();
        File[] days = new File(main.YmdFile).getParentFile().listFiles();
        for (File day : days == null ? new File[0] : days) {
            try {
                // Added in reverse, so that the sort below keeps the later of two taps in the same millisecond first.
                for (String line : Files.readAllLines(day.toPath())) taps.add(0, new JSONObject(line));
            } catch (IOException | JSONException ignored) {}
        }
        taps.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        List<list_comic> comics = new ArrayList<>();
        for (JSONObject tap : taps) {
            comics.add(new list_comic(tap.optString("name"), tap.optString("image"), tap.optString("comicid")));
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(new comic(this, comics));
        setContentView(list);
    }
}
