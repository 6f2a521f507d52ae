package com.dorlenix.app.list;

/** One row of the ranking: its rank, the comic's name and id. */
public class list_phb {
    public final String rank;
    public final String name;
    public final String comicid;

    public list_phb(String rank, String name, String comicid) {
        this.rank = rank;
        this.name = name;
        this.comicid = comicid;
    }
}
