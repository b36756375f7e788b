/*
 * Room database at version 1 with one status table, reached only through statusDao.
 */
package com.wa.status.saver.videodownload.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Status.class}, version = 1, exportSchema = false)
abstract class AppDatabase extends RoomDatabase {
    public abstract StatusDao statusDao();
}
