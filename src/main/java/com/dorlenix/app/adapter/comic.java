/*
 * Binds comics to grid rows. Each row shows its name at once and its cover from a shared cache; on
 * a cache miss the cover is fetched with main.client on OkHttp's thread and posted back through
 * main.handler. The image address is both the cache key and the view's tag, so a late answer only
 * lands on a row that still shows that comic. A tap calls addHistory, which phb also uses, to
 * append one JSON line per tap to main.YmdFile.
 */
package com.dorlenix.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.app.R;
import com.dorlenix.app.list.list_comic;
import com.dorlenix.app.main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** The comic grid: a cover and a name for each comic; a tap adds the comic to today's history. */
public class comic extends RecyclerView.Adapter<comic.Holder> {
    private final Context context;
    private final List<list_comic> list;
    /** Covers already fetched, so that a row bound again on scrolling does not fetch its cover again. */
    private static final LruCache<String, Bitmap> covers = new LruCache<>(64);

    public comic(Context context, List<list_comic> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Returns the adapter's own list object, so changes made through it show on the next bind.
     */
    public List<list_comic> getComicList() {
        return list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_comic, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        list_comic item = list.get(position);
        holder.name.setText(item.name);
        holder.itemView.setOnClickListener(v -> addHistory(item));
        // A cache miss gives null, which clears any cover a recycled row still shows from its
        // previous comic.
        Bitmap cover = covers.get(item.image);
        holder.image.setImageBitmap(cover);
        // The tag records which address this row wants now; the callback below compares against
        // it.
        holder.image.setTag(item.image);
        HttpUrl url = HttpUrl.parse(item.image);
        // No fetch for an address OkHttp cannot parse or a cover already cached; for example, rows
        // from phb carry an empty address, which parses to null.
        if (url == null || cover != null) return;
        // onFailure does nothing, so a failed fetch leaves the row without a cover and a later
        // bind tries again.
        main.client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {}

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Decoding runs on OkHttp's thread; decodeStream gives null for a body that is not
                // an image.
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                // Only decoded covers are cached, so an undecodable answer is fetched again on the
                // next bind.
                if (bitmap != null) covers.put(item.image, bitmap);
                main.handler.post(() -> {
                    // By the time this runs, the holder may have been rebound to another comic;
                    // the tag check keeps this cover off that row.
                    if (item.image.equals(holder.image.getTag())) holder.image.setImageBitmap(bitmap);
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /** Appends the comic, with the time of the tap, as a JSON line to today's file main.YmdFile. */
    public static void addHistory(list_comic item) {
        // Each tap appends one line, so tapping the same comic twice gives two entries; any IO or
        // JSON error is swallowed and the tap simply leaves no line.
        File file = new File(main.YmdFile);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new JSONObject().put("name", item.name).put("image", item.image)
                    .put("comicid", item.comicid).put("time", System.currentTimeMillis()) + "\n");
        } catch (IOException | JSONException ignored) {}
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.comicimg);
            name = view.findViewById(R.id.comicname);
        }
    }
}
