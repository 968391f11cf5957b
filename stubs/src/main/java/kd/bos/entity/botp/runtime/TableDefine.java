// Stand-in for the host platform (not the real API): the stable id of an entity's header or entry table.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private final String entityNumber;
    private final String entryNumber;

    public TableDefine(Long tableId, String entityNumber, String entryNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entryNumber = entryNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntryNumber() {
        return entryNumber;
    }
}
