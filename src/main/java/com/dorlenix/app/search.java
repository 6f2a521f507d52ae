/*
 * Searches for the comics matching a keyword when the button is tapped and shows them in a
 * three-column grid built from the comic adapter. The request goes to main.comicSource with
 * type=search through the shared main.client. The answer is parsed on OkHttp's thread, and only
 * the finished list is handed to the UI thread. A network failure and an unreadable answer both
 * end in the same error toast.
 */
package com.dorlenix.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.app.adapter.comic;
import com.dorlenix.app.list.list_comic;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Searches the comic source for a keyword and shows the matching comics like the grid. */
public class search extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        EditText key = findViewById(R.id.searchkey);
        RecyclerView list = findViewById(R.id.searchlist);
        findViewById(R.id.searchbtn).setOnClickListener(v -> {
            // Surrounding spaces are dropped, so a blank entry counts as empty; it then shows an
            // error toast and sends nothing.
            String keyword = key.getText().toString().trim();
            if (keyword.isEmpty()) {
                Toasty.error(search.this, "请输入漫画名！", Toast.LENGTH_SHORT).show();
                return;
            }
            Request request = new Request.Builder().get()
                    .url(main.comicSource + "?type=search&key=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8))
                    .build();
            main.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Callbacks run on OkHttp's thread, so the toast is posted to the UI thread.
                    runOnUiThread(() -> Toasty.error(search.this, "搜索失败！无网络或服务器未响应！", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        // The body must be a JSON object with a "list" array, or a JSONException
                        // is thrown; optString below turns each missing field into "".
                        JSONArray listArray = new JSONObject(response.body().string()).getJSONArray("list");
                        List<list_comic> comics = new ArrayList<>();
                        for (int i = 0; i < listArray.length(); i++) {
                            JSONObject item = listArray.getJSONObject(i);
                            comics.add(new list_comic(item.optString("name"), item.optString("image"), item.optString("comicid")));
                        }
                        // Each search replaces the adapter, so earlier results are dropped rather
                        // than added to.
                        runOnUiThread(() -> {
                            list.setAdapter(new comic(search.this, comics));
                            list.setLayoutManager(new GridLayoutManager(search.this, 3));
                        });
                    } catch (JSONException e) {
                        // A malformed answer is sent down the failure path, so it shows the same
                        // toast as a network error.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        });
    }
}
