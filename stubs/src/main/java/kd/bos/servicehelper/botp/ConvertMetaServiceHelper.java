// Stand-in for the host platform (not the real API): table ids of entities and entries.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Botp;

public class ConvertMetaServiceHelper {
    public static TableDefine loadTableDefine(Long tableId) {
        return Botp.table(tableId);
    }

    /** The entity number as entry stands for the header table. */
    public static TableDefine loadTableDefine(String entityNumber, String entryNumber) {
        return Botp.table(Botp.tableId(entityNumber, entryNumber));
    }
}
