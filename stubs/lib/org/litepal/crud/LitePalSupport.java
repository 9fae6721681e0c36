// Stand-in for the LitePal ORM's model base class (not served), written here from this app's calls.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class LitePalSupport {

    // 表中的行号，0 表示尚未存入
    long rowId;

    // 尚未存入时插入新行，否则按行号整行更新
    public boolean save() {
        ContentValues values = Tables.values(this);
        if (rowId > 0) values.put("id", rowId);
        long id = Tables.db(getClass()).insertWithOnConflict(getClass().getSimpleName(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) return false;
        rowId = id;
        return true;
    }

    // 返回删除的行数
    public int delete() {
        if (rowId <= 0) return 0;
        int n = Tables.db(getClass()).delete(getClass().getSimpleName(), "id = ?", new String[]{String.valueOf(rowId)});
        rowId = 0;
        return n;
    }
}
