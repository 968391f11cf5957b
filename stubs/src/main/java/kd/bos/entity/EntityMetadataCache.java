// Stand-in for the host platform (not the real API): entity types by number.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.get(number);
    }
}
