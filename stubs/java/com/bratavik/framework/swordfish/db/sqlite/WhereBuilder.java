// Stand-in for the swordfish framework's WhereBuilder: a WHERE clause with bound arguments.
package com.bratavik.framework.swordfish.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    /** op is an SQL operator; "in" takes a List of values. */
    public static WhereBuilder b(String column, String op, Object value) {
        WhereBuilder wb = new WhereBuilder();
        StringBuilder clause = new StringBuilder("\"").append(column).append("\" ").append(op).append(' ');
        if ("in".equalsIgnoreCase(op.trim())) {
            clause.append('(');
            for (Object v : (List<?>) value) {
                clause.append(wb.args.isEmpty() ? "?" : ",?");
                wb.args.add(String.valueOf(v));
            }
            clause.append(')');
        } else {
            clause.append('?');
            wb.args.add(String.valueOf(value));
        }
        return wb.expr(clause.toString());
    }

    public WhereBuilder expr(String expr) {
        sql.append(sql.length() == 0 ? "" : " AND ").append(expr);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<String> getArgs() {
        return args;
    }
}
