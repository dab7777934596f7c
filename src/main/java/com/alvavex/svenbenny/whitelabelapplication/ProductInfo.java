package com.alvavex.svenbenny.whitelabelapplication;

import java.util.Date;

/**
 * A product (issue) on the device: its type, release date, position in the store, download state
 * and the role that may see it.
 */
public class ProductInfo {

    public static final int STATE_READY = 1;

    private final int id;
    private final int type;
    private final Date releaseDate;
    private final int position;
    private final int state;
    private final String role;

    public ProductInfo(int id, int type, Date releaseDate, int position, int state, String role) {
        this.id = id;
        this.type = type;
        this.releaseDate = releaseDate;
        this.position = position;
        this.state = state;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public int getPosition() {
        return position;
    }

    public int getState() {
        return state;
    }

    public String getRole() {
        return role;
    }
}
