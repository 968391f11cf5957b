// Stand-in for the host platform (not the real API): an entry (row collection) of a bill.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    public IDataEntityProperty getSeqProperty() {
        return getProperty("seq");
    }
}
