// Stand-in for the host platform (not the real API): entity types by number; null for an unknown entity.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.get(number);
    }
}
