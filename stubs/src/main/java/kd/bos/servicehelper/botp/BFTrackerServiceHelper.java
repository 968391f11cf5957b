// Stand-in for the host platform (not the real API): follows saved link rows upstream, every hop.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Botp;

public class BFTrackerServiceHelper {
    public static List<BFRow> loadSourceRowIds(String entity, String entry, Long[] billIds, Long[] entryIds, OperateOption option) {
        List<BFRow> result = new ArrayList<>();
        for (Long entryId : entryIds) {
            result.addAll(Botp.links(entity, entry, Arrays.asList(billIds), entryId));
        }
        Deque<BFRowId> todo = new ArrayDeque<>();
        for (BFRow row : result) {
            todo.add(row.getSId());
        }
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            BFRowId row = todo.poll();
            TableDefine table = Botp.table(row.getTableId());
            if (table == null || !seen.add(row.getTableId() + "/" + row.getEntryId())) {
                continue;
            }
            for (BFRow link : Botp.links(table.getEntityNumber(), table.getEntryNumber(),
                    Collections.singletonList(row.getBillId()), row.getEntryId())) {
                result.add(link);
                todo.add(link.getSId());
            }
        }
        return result;
    }
}
