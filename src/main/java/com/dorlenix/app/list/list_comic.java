package com.dorlenix.app.list;

/** One comic of a grid: its name, cover image address and id. */
public class list_comic {
    public final String name;
    public final String image;
    public final String comicid;

    public list_comic(String name, String image, String comicid) {
        this.name = name;
        this.image = image;
        this.comicid = comicid;
    }
}
