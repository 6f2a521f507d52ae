/*
 * Binds ranking rows to their rank and name text. A tap records the comic in history through
 * comic.addHistory, with an empty cover address, because a ranking row carries none.
 */
package com.dorlenix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.app.R;
import com.dorlenix.app.list.list_comic;
import com.dorlenix.app.list.list_phb;

import java.util.List;

/** The ranking list: rank and name; a tap adds the comic to today's history. */
public class phb extends RecyclerView.Adapter<phb.Holder> {
    private final Context context;
    private final List<list_phb> list;

    public phb(Context context, List<list_phb> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_phb, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        list_phb item = list.get(position);
        // rank is a String, so this is the CharSequence setText and not the one that takes a
        // resource id.
        holder.rank.setText(item.rank);
        holder.name.setText(item.name);
        // History entries made here have no cover; comic's binder later skips the fetch for them
        // because the empty address does not parse.
        holder.itemView.setOnClickListener(v -> comic.addHistory(new list_comic(item.name, "", item.comicid)));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView rank;
        final TextView name;

        Holder(View view) {
            super(view);
            rank = view.findViewById(R.id.rank);
            name = view.findViewById(R.id.phbname);
        }
    }
}
