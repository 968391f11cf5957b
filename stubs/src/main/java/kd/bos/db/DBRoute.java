// Stand-in for the host platform (not the real API): names a database; the stand-in has one.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
