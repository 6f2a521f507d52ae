package com.dorlenix.app.list;

/** One tag of the tag bar: its title, id and position in the bar. */
public class list_tag {
    public final String tagtitle;
    public final String tagid;
    public final int position;

    public list_tag(String tagtitle, String tagid, int position) {
        this.tagtitle = tagtitle;
        this.tagid = tagid;
        this.position = position;
    }
}
