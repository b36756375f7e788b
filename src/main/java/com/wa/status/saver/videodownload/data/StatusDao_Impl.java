/*
 * Implements the status DAO over a Room database by binding arguments to SQL statements by
 * position and mapping cursor rows back into Status objects. Each write runs inside a transaction
 * that is marked successful only after its statement runs, so a thrown error rolls it back.
 * Booleans are stored as 1 or 0, both when binding the block argument and when reading the block
 * column.
 */
package com.wa.status.saver.videodownload.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StatusDao_Impl implements StatusDao {
    /**
     * Database that every statement is compiled against and every transaction runs on.
     */
    private final RoomDatabase __db;

    /**
     * Reused for each insert; binds a Status to the four columns in the order id, path, album,
     * block.
     */
    private final EntityInsertionAdapter<Status> __insertionAdapterOfStatus;

    /**
     * One compiled single-row delete shared across calls; each acquire must be paired with a
     * release so the statement can be reused.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteStatus;

    public StatusDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStatus = new EntityInsertionAdapter<Status>(__db) {
            @Override
            public String createQuery() {
                // nullif stores NULL in place of an id of 0; any other id is written as given.
                return "INSERT OR ABORT INTO `status` (`id`,`path`,`album`,`block`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Status value) {
                stmt.bindLong(1, value.id);
                // Null strings are bound as SQL NULL explicitly rather than passed to bindString.
                if (value.path == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.path);
                }
                if (value.album == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.album);
                }
                final int _tmp;
                // true is stored as 1 and false as 0, matching the != 0 test used when reading
                // rows back.
                _tmp = value.block ? 1 : 0;
                stmt.bindLong(4, _tmp);
            }
        };
        this.__preparedStmtOfDeleteStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM status WHERE block = ? AND path = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertStatus(Status status) {
        // Rejects a blocking call made inside a suspending Room transaction before any work
        // starts.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Under ABORT a conflict throws here, so setTransactionSuccessful is skipped and
            // endTransaction rolls the insert back.
            __insertionAdapterOfStatus.insert(status);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteStatus(boolean block, String path) {
        __db.assertNotSuspendingTransaction();
        // Takes the shared statement; the release in the finally block returns it for the next
        // call even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStatus.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = block ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, path);
        }
        // Arguments are bound before the transaction opens, so only the execute step runs inside
        // it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteStatus.release(_stmt);
        }
    }

    @Override
    public List<Status> getStatus(boolean block) {
        final String _sql = "SELECT * FROM status WHERE block = ?";
        // Borrows a pooled query with room for one argument; it is released together with the
        // cursor in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        final int _tmp;
        _tmp = block ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indices are looked up by name once, before any row is read, and a missing
            // column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
            final int _cursorIndexOfBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "block");
            // Sized by the row count; no matching rows gives an empty list, not null.
            final List<Status> _result = new ArrayList<Status>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Status _item;
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                final String _tmpAlbum;
                _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
                final boolean _tmpBlock;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBlock);
                _tmpBlock = _tmp_1 != 0;
                // The constructor takes path, album and block; id is filled in afterwards from the
                // id column.
                _item = new Status(_tmpPath,_tmpAlbum,_tmpBlock);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.id = _tmpId;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Status findStatus(boolean block, String path) {
        final String _sql = "SELECT * FROM status WHERE block = ? AND path = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        final int _tmp;
        _tmp = block ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, path);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
            final int _cursorIndexOfBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "block");
            final Status _result;
            // Only the first row is read; with no match the method returns null, so callers must
            // check for it.
            if (_cursor.moveToFirst()) {
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                final String _tmpAlbum;
                _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
                final boolean _tmpBlock;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBlock);
                _tmpBlock = _tmp_1 != 0;
                _result = new Status(_tmpPath,_tmpAlbum,_tmpBlock);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.id = _tmpId;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteStatuses(boolean block, List<String> paths) {
        __db.assertNotSuspendingTransaction();
        // The SQL is built per call because the IN list needs one placeholder per path: three
        // paths give IN (?,?,?), bound at positions 2, 3 and 4 after block at position 1.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM status WHERE block = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND path IN (");
        final int _inputSize = paths.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled fresh on each call rather than shared, because its text varies with the list
        // length.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        final int _tmp;
        _tmp = block ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (String _item : paths) {
            // A null entry binds NULL, which matches no path under SQL equality.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
