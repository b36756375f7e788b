package com.wa.status.saver.videodownload.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table status: a saved status (block false, album the gallery copy) or a blocked one.
 */
@Entity(tableName = "status")
public class Status {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String path;

    public String album;

    public boolean block;

    public Status(String path, String album, boolean block) {
        this.path = path;
        this.album = album;
        this.block = block;
    }
}
