// Stand-in for the host platform (not the real API): the link rows of a bill or entry to its source rows.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
