// Stand-in for the LitePal ORM (not served by any registry), written here from this app's calls: only
// the members it calls, over android.database.sqlite — one table per model class, its columns the
// class's fields, values always bound as parameters.
package org.litepal;

import android.content.Context;

import org.litepal.crud.Tables;

import java.util.List;

public class LitePal {

    private LitePal() {}

    // 应用启动时调用；数据库在第一次用到时打开
    public static void initialize(Context context) {
        Tables.init(context);
    }

    // conditions[0] 为条件（用 ? 占位），其后为各参数值
    public static Query where(String... conditions) {
        return new Query().where(conditions);
    }

    // "<列名> asc|desc"
    public static Query order(String column) {
        return new Query().order(column);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new Query().find(modelClass);
    }

    // 最后存入的一行（行号最大），没有时为 null
    public static <T> T findLast(Class<T> modelClass) {
        List<T> rows = Tables.query(modelClass, null, null, "id desc", "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    // 返回删除的行数；不带条件时删除全部
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        Query q = new Query().where(conditions);
        return Tables.db(modelClass).delete(modelClass.getSimpleName(), q.clause, q.args);
    }
}
