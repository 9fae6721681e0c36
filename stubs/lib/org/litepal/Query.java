// Stand-in for the LitePal ORM's fluent query (not served), written here from this app's calls.
package org.litepal;

import org.litepal.crud.Tables;

import java.util.Arrays;
import java.util.List;

public class Query {

    String clause;
    String[] args;
    private String order;
    private String limit;

    Query() {}

    public Query where(String... conditions) {
        if (conditions != null && conditions.length > 0) {
            clause = conditions[0];
            args = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
        return this;
    }

    public Query order(String column) {
        order = column;
        return this;
    }

    public Query limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    // 未指定排序时按存入顺序
    public <T> List<T> find(Class<T> modelClass) {
        // Unlike LitePal, this stub throws on orders other than one column with asc or desc.
        String orderBy = order == null ? "id" : Tables.orderBy(modelClass, order);
        return Tables.query(modelClass, clause, args, orderBy, limit);
    }
}
