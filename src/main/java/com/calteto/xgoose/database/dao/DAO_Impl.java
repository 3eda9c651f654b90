/*
 * DAO written by hand in the form room-compiler 2.6.1 gives it (no annotation processor runs in
 * this build, see AppDatabase_Impl). Every value reaches SQLite as a bound parameter.
 */
package com.calteto.xgoose.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DAO_Impl implements DAO {

    // The database that every statement and transaction in this class runs against; it is set
    // once, in the constructor.
    private final RoomDatabase __db;

    // Builds and binds the INSERT OR REPLACE statement that insertRadio runs.
    private final EntityInsertionAdapter<RadioEntity> __insertionAdapterOfRadioEntity;

    // The shared compiled DELETE statement; deleteRadio must acquire it before each use and
    // release it after.
    private final SharedSQLiteStatement __preparedStmtOfDeleteRadio;

    public DAO_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRadioEntity = new EntityInsertionAdapter<RadioEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // INSERT OR REPLACE gives the REPLACE conflict strategy declared on DAO: SQLite
                // deletes any row that conflicts on a unique or primary key and then inserts the
                // new one.
                return "INSERT OR REPLACE INTO `radio` (`radio_id`,`radio_name`,`radio_image`,`radio_url`,`radio_type`,`view_count`,`category_name`,`saved_date`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final RadioEntity entity) {
                // Placeholder numbers follow the column order in createQuery, from 1 for radio_id
                // to 8 for saved_date. Reordering one without the other writes values into the
                // wrong columns.
                bindText(statement, 1, entity.radio_id);
                bindText(statement, 2, entity.radio_name);
                bindText(statement, 3, entity.radio_image);
                bindText(statement, 4, entity.radio_url);
                bindText(statement, 5, entity.radio_type);
                // view_count is stored as text, and readRow reads it back with getString.
                bindText(statement, 6, entity.view_count);
                bindText(statement, 7, entity.category_name);
                // saved_date is bound as an integer; getAllRadio sorts on it in descending order,
                // so larger values come first.
                statement.bindLong(8, entity.saved_date);
            }
        };
        this.__preparedStmtOfDeleteRadio = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM radio WHERE radio_id = ?";
            }
        };
    }

    @Override
    public void insertRadio(final RadioEntity radio) {
        // The insert runs in its own transaction, which commits only if setTransactionSuccessful
        // is reached. An exception from the insert therefore rolls it back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfRadioEntity.insert(radio);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteRadio(final String radio_id) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before binding, and the outer finally releases it even if the
        // delete throws, so it can be handed out again.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRadio.acquire();
        bindText(_stmt, 1, radio_id);
        try {
            __db.beginTransaction();
            try {
                // The affected-row count is ignored, so deleting an id that is not a favourite
                // removes nothing and raises no error.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteRadio.release(_stmt);
        }
    }

    @Override
    public List<RadioEntity> getAllRadio() {
        final String _sql = "SELECT * FROM radio ORDER BY saved_date DESC";
        // The query takes no bound arguments; the pooled query object is released in the finally
        // block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false asks for the live cursor rather than a copy, and null means no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The list is sized to the row count up front; an empty table gives an empty list,
            // never null.
            final List<RadioEntity> _result = new ArrayList<RadioEntity>(_cursor.getCount());
            // Column positions are looked up once per query, not once per row; a missing column
            // throws here.
            final int[] _columns = columnIndices(_cursor);
            while (_cursor.moveToNext()) {
                _result.add(readRow(_cursor, _columns));
            }
            return _result;
        } finally {
            // The cursor is closed first, then the query object goes back to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public RadioEntity getRadio(final String radio_id) {
        final String _sql = "SELECT * FROM radio WHERE radio_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null id binds SQL NULL, and radio_id = NULL matches no row. So getRadio(null) returns
        // null.
        bindText(_statement, 1, radio_id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int[] _columns = columnIndices(_cursor);
            // Only the first matching row is read; when there is none the method returns null, as
            // the DAO contract states.
            if (_cursor.moveToFirst()) {
                return readRow(_cursor, _columns);
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed: every column maps straight to a String or a long.
        return Collections.emptyList();
    }

    // Binds by position and turns a Java null into SQL NULL, because bindString does not accept
    // null.
    private static void bindText(final androidx.sqlite.db.SupportSQLiteProgram program,
            final int index, final String value) {
        if (value == null) {
            program.bindNull(index);
        } else {
            program.bindString(index, value);
        }
    }

    /** Column positions of the eight `radio` columns, in entity order. */
    private static int[] columnIndices(final Cursor cursor) {
        // This order must match the indices readRow uses: columns[0] is radio_id through
        // columns[7], which is saved_date.
        return new int[] {
                CursorUtil.getColumnIndexOrThrow(cursor, "radio_id"),
                CursorUtil.getColumnIndexOrThrow(cursor, "radio_name"),
                CursorUtil.getColumnIndexOrThrow(cursor, "radio_image"),
                CursorUtil.getColumnIndexOrThrow(cursor, "radio_url"),
                CursorUtil.getColumnIndexOrThrow(cursor, "radio_type"),
                CursorUtil.getColumnIndexOrThrow(cursor, "view_count"),
                CursorUtil.getColumnIndexOrThrow(cursor, "category_name"),
                CursorUtil.getColumnIndexOrThrow(cursor, "saved_date"),
        };
    }

    private static RadioEntity readRow(final Cursor cursor, final int[] columns) {
        final RadioEntity _item = new RadioEntity();
        // Each text column is checked with isNull first, so a NULL cell becomes a Java null.
        _item.radio_id = cursor.isNull(columns[0]) ? null : cursor.getString(columns[0]);
        _item.radio_name = cursor.isNull(columns[1]) ? null : cursor.getString(columns[1]);
        _item.radio_image = cursor.isNull(columns[2]) ? null : cursor.getString(columns[2]);
        _item.radio_url = cursor.isNull(columns[3]) ? null : cursor.getString(columns[3]);
        _item.radio_type = cursor.isNull(columns[4]) ? null : cursor.getString(columns[4]);
        _item.view_count = cursor.isNull(columns[5]) ? null : cursor.getString(columns[5]);
        _item.category_name = cursor.isNull(columns[6]) ? null : cursor.getString(columns[6]);
        // saved_date is read with no null check, unlike the text columns above.
        _item.saved_date = cursor.getLong(columns[7]);
        return _item;
    }
}
