/*
 * Room queries on the status table, where the block flag splits rows into blocked paths and saved
 * paths, so every read and delete is scoped by it.
 */
package com.wa.status.saver.videodownload.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StatusDao {
    /**
     * ABORT makes a conflicting insert throw instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertStatus(Status status);

    @Query("DELETE FROM status WHERE block = :block AND path = :path")
    void deleteStatus(boolean block, String path);

    @Query("SELECT * FROM status WHERE block = :block")
    List<Status> getStatus(boolean block);

    @Query("SELECT * FROM status WHERE block = :block AND path = :path LIMIT 1")
    Status findStatus(boolean block, String path);

    @Query("DELETE FROM status WHERE block = :block AND path IN (:paths)")
    void deleteStatuses(boolean block, List<String> paths);
}
