// Stand-in for the swordfish framework's DbUtils: a small ORM on android.database.sqlite.
// Table from @Table(name) (else the class's simple name), one column per non-static field of a
// simple type (String, numbers, boolean), primary key column "id", upsert by id. A table is
// created on the first save; the finders give null while it does not exist yet.
// Entities need a no-argument constructor (it may be private).
package com.bratavik.framework.swordfish;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private final SQLiteDatabase db;
    private boolean allowTransaction;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens (or creates) the database file dbName in the app's database directory. */
    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    /** When true, saveOrUpdateAll writes its list in one transaction. */
    public void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    public void saveOrUpdate(Object entity) throws DbException {
        List<Object> one = new ArrayList<Object>();
        one.add(entity);
        saveOrUpdateAll(one);
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        if (allowTransaction) {
            db.beginTransaction();
        }
        try {
            for (Object entity : entities) {
                List<Field> fields = columns(entity.getClass());
                String table = getTableName(entity.getClass());
                StringBuilder defs = new StringBuilder(), cols = new StringBuilder(), marks = new StringBuilder(),
                        sets = new StringBuilder();
                Object[] args = new Object[fields.size()], byId = new Object[fields.size() + 1];
                for (int i = 0; i < fields.size(); i++) {
                    Field f = fields.get(i);
                    Class<?> t = f.getType();
                    String sep = i == 0 ? "" : ",";
                    String type = t == String.class ? "TEXT" : t == double.class || t == float.class
                            || t == Double.class || t == Float.class ? "REAL" : "INTEGER";
                    defs.append(sep).append('"').append(f.getName()).append("\" ").append(type)
                            .append("id".equals(f.getName()) ? " PRIMARY KEY" : "");
                    cols.append(sep).append('"').append(f.getName()).append('"');
                    marks.append(sep).append('?');
                    sets.append(sep).append('"').append(f.getName()).append("\"=?");
                    args[i] = byId[i] = f.get(entity);
                    if ("id".equals(f.getName())) byId[fields.size()] = args[i];
                }
                db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (" + defs + ")");
                // a row whose id exists is changed where it is, so the table keeps its order
                db.execSQL("UPDATE \"" + table + "\" SET " + sets + " WHERE \"id\"=?", byId);
                db.execSQL("INSERT OR IGNORE INTO \"" + table + "\" (" + cols + ") VALUES (" + marks + ")", args);
            }
            if (allowTransaction) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (allowTransaction) {
                db.endTransaction();
            }
        }
    }

    public <T> List<T> findAll(Class<T> type) throws DbException {
        return findAll(Selector.from(type));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        if (!tableExists(type)) {
            return null;
        }
        List<Field> fields = columns(type);
        Cursor c = null;
        try {
            c = db.rawQuery(selector.toString(), selector.getArgs());
            List<T> list = new ArrayList<T>();
            while (c.moveToNext()) {
                Constructor<T> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                T entity = ctor.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(entity, read(c, i, f.getType()));
                    }
                }
                list.add(entity);
            }
            return list;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public <T> T findById(Class<T> type, Object id) throws DbException {
        List<T> list = findAll(Selector.from(type).where("id", "=", id).limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public DbModel findDbModelFirst(Selector selector) throws DbException {
        if (!tableExists(selector.getEntityType())) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.rawQuery(selector.toString(), selector.getArgs());
            if (!c.moveToFirst()) {
                return null;
            }
            DbModel model = new DbModel();
            for (int i = 0; i < c.getColumnCount(); i++) {
                model.add(c.getColumnName(i), c.getString(i));
            }
            return model;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private boolean tableExists(Class<?> type) throws DbException {
        try {
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{getTableName(type)}) > 0;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                boolean simple = t == String.class || t == Boolean.class || (t.isPrimitive() && t != char.class)
                        || (Number.class.isAssignableFrom(t) && t.getName().startsWith("java.lang."));
                if (simple && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        return c.getInt(i) != 0;
    }
}
