// Stand-in for the LitePal ORM's internals (not served), written here from this app's calls: opens the
// database, makes a model class's table from its fields, turns rows into objects and back. Only the
// column types this app's model uses: String (TEXT), Date (INTEGER, millis).
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Tables {

    /**
     * This stub uses a fixed name; LitePal reads the database name from litepal.xml.
     */
    public static final String DbName = "litepal.db";

    private static Context context;
    private static SQLiteDatabase db;
    private static final Set<String> created = new HashSet<>();

    private Tables() {}

    public static synchronized void init(Context c) {
        if (db != null) db.close();
        db = null;
        created.clear();
        context = c.getApplicationContext();
    }

    // 打开数据库，第一次用到某模型类时建它的表：id 列加各字段列
    public static synchronized SQLiteDatabase db(Class<?> model) {
        if (db == null) db = context.openOrCreateDatabase(DbName, Context.MODE_PRIVATE, null);
        String table = model.getSimpleName();
        if (!created.contains(table)) {
            // An existing table is kept as it is, so fields added later get no column; LitePal
            // alters tables when the version in litepal.xml rises.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(model)) {
                sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
            created.add(table);
        }
        return db;
    }

    // 模型类自身声明的非静态字段，即表的列
    static List<Field> fields(Class<?> model) {
        List<Field> list = new ArrayList<>();
        for (Field f : model.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            // This stub handles only String and Date, and other field types throw; LitePal also
            // maps numbers and booleans to columns.
            if (f.getType() != String.class && f.getType() != Date.class) {
                throw new IllegalArgumentException("不支持的列类型: " + f);
            }
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    // 排序串会拼入 SQL，只接受 "<本模型的列名> asc|desc"
    public static String orderBy(Class<?> model, String order) {
        String[] parts = order.trim().split("\\s+");
        if (parts.length == 2 && (parts[1].equalsIgnoreCase("asc") || parts[1].equalsIgnoreCase("desc"))) {
            for (Field f : fields(model)) {
                if (f.getName().equalsIgnoreCase(parts[0])) return f.getName() + " " + parts[1].toLowerCase();
            }
        }
        throw new IllegalArgumentException("不接受的排序: " + order);
    }

    static ContentValues values(Object row) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(row.getClass())) {
                Object v = f.get(row);
                if (v == null) values.putNull(f.getName());
                else if (v instanceof Date) values.put(f.getName(), ((Date) v).getTime());
                else values.put(f.getName(), (String) v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static <T> List<T> query(Class<T> model, String where, String[] args, String orderBy, String limit) {
        SQLiteDatabase d = db(model);
        List<Field> fields = fields(model);
        List<T> rows = new ArrayList<>();
        try (Cursor c = d.query(model.getSimpleName(), null, where, args, null, null, orderBy, limit)) {
            Constructor<T> make = model.getDeclaredConstructor();
            make.setAccessible(true);
            while (c.moveToNext()) {
                T row = make.newInstance();
                ((LitePalSupport) row).rowId = c.getLong(c.getColumnIndexOrThrow("id"));
                for (Field f : fields) {
                    int i = c.getColumnIndexOrThrow(f.getName());
                    f.set(row, c.isNull(i) ? null : f.getType() == Date.class ? new Date(c.getLong(i)) : c.getString(i));
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
