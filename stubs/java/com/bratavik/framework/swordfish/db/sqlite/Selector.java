// Stand-in for the swordfish framework's Selector: builds a SELECT on an entity's table.
package com.bratavik.framework.swordfish.db.sqlite;

import com.bratavik.framework.swordfish.DbUtils;

import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private String columns = "*";
    private WhereBuilder where;
    private final StringBuilder orderBy = new StringBuilder();
    private int limit = -1;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector select(String... cols) {
        StringBuilder sb = new StringBuilder();
        for (String c : cols) {
            sb.append(sb.length() == 0 ? "\"" : ",\"").append(c).append('"');
        }
        columns = sb.toString();
        return this;
    }

    public Selector where(String column, String op, Object value) {
        return where(WhereBuilder.b(column, op, value));
    }

    public Selector where(WhereBuilder wb) {
        where = wb;
        return this;
    }

    public Selector orderBy(String column) {
        return orderBy(column, false);
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy.append(orderBy.length() == 0 ? "" : ",").append('"').append(column).append(desc ? "\" DESC" : "\"");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String[] getArgs() {
        List<String> args = where == null ? null : where.getArgs();
        return args == null ? new String[0] : args.toArray(new String[args.size()]);
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM \"")
                .append(DbUtils.getTableName(entityType)).append('"');
        if (where != null && where.getSql().length() > 0) {
            sql.append(" WHERE ").append(where.getSql());
        }
        if (orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0 || offset > 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }
}
