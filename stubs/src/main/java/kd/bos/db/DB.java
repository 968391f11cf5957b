// Stand-in for the host platform (not the real API): raw SQL. Only "insert into T_X(fa,fb) values (?,?)" is
// understood: table T_X is entity x, column fa is field a, and the row is stored as a record of that entity.
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DB {
    private static final Pattern INSERT = Pattern.compile(
            "\\s*insert\\s+into\\s+t_(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\(([^)]*)\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher matcher = INSERT.matcher(sql);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("the stand-in runs only inserts: " + sql);
        }
        DynamicObject record = Store.create(matcher.group(1).toLowerCase());
        String[] columns = matcher.group(2).split(",");
        String[] values = matcher.group(3).split(",");
        int param = 0;
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i].trim().toLowerCase();
            String value = values[i].trim();
            record.set(column.substring(1), "?".equals(value) ? params[param++] : value.replace("'", ""));
        }
        Store.save(record);
        return true;
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
