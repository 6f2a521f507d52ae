/*
 * Binds the tag bar: each tag's title is drawn in the chosen colour when its position equals
 * main.tagposition, otherwise in the other colour. A tap updates main's shared tag state, asks
 * main.setComic for page 1 of that tag, then rebinds every row so the highlight moves.
 */
package com.dorlenix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.app.R;
import com.dorlenix.app.list.list_tag;
import com.dorlenix.app.main;

import java.util.List;

/** The tag bar: a tap loads that tag's first page and marks the tag as chosen. */
public class tag extends RecyclerView.Adapter<tag.Holder> {
    private final Context context;
    private final List<list_tag> list;

    public tag(Context context, List<list_tag> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires item_tag's root view to be a TextView.
        return new Holder((TextView) LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        list_tag item = list.get(position);
        holder.title.setText(item.tagtitle);
        boolean chosen = item.position == main.tagposition;
        holder.title.setTextColor(context.getColor(chosen ? R.color.zhuse : R.color.huise));
        holder.itemView.setOnClickListener(v -> {
            // main's fields are set before setComic runs, and page goes back to 1, so later paging
            // continues from this tag's first page.
            main.oneTagid = item.tagid;
            main.page = 1;
            main.tagposition = item.position;
            main.setComic(context, item.tagid, false, 1);
            // A full rebind is needed because the previously chosen row, wherever it is, must lose
            // its colour too.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView view) {
            super(view);
            title = view;
        }
    }
}
