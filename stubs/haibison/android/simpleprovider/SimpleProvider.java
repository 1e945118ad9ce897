/*
 * Stand-in for haibison's simpleprovider library (not served by any registry): a ContentProvider over one SQLite
 * database, whose tables are the nested interfaces of the subclass annotated with e, and whose columns are their
 * fields annotated with Column. Paths: "table" and "table/id".
 */
package haibison.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SimpleProvider extends ContentProvider {

    /** A table: a = its name, c = its default sort order. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface e {
        String a();

        String c() default "";
    }

    /** A column: a = its type, d = indexed, e = NOT NULL with the default value f. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        enum Type {INTEGER, TEXT}

        Type a();

        boolean d() default false;

        boolean e() default false;

        long f() default 0;
    }

    /** Every table has the column _id. */
    public interface b {
        String _ID = "_id";
    }

    private final Map<String, Class<?>> tables = new HashMap<>();

    private SQLiteOpenHelper helper;

    /**
     * @return the database's file name.
     */
    protected abstract String a();

    @Override
    public boolean onCreate() {
        for (Class<?> table : getClass().getClasses())
            if (table.isAnnotationPresent(e.class))
                tables.put(table.getAnnotation(e.class).a(), table);

        helper = new SQLiteOpenHelper(getContext(), a(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, Class<?>> table : tables.entrySet()) {
                    final String name = table.getKey();
                    final List<String> indexes = new ArrayList<>();
                    final StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (" + b._ID
                            + " INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field field : table.getValue().getFields()) {
                        final Column column = field.getAnnotation(Column.class);
                        if (column == null)
                            continue;
                        final String columnName;
                        try {
                            columnName = (String) field.get(null);
                        } catch (IllegalAccessException error) {
                            throw new IllegalStateException(error);
                        }
                        sql.append(", ").append(columnName).append(' ').append(column.a());
                        if (column.e())
                            sql.append(" NOT NULL DEFAULT ").append(column.f());
                        if (column.d())
                            indexes.add("CREATE INDEX " + name + "_" + columnName + " ON " + name + " (" + columnName + ")");
                    }
                    db.execSQL(sql.append(')').toString());
                    for (String index : indexes)
                        db.execSQL(index);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // There is only one version
            }
        };
        return true;
    }

    private String table(Uri uri) {
        final String table = uri.getPathSegments().get(0);
        if (!tables.containsKey(table))
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        final String id = b._ID + " = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = table(uri);
        final Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), selectionArgs,
                null, null, TextUtils.isEmpty(sortOrder) ? tables.get(table).getAnnotation(e.class).c() : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = helper.getWritableDatabase().insert(table(uri), null, values);
        if (id < 0)
            return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0)
            notifyChange(uri);
        return count;
    }
}
