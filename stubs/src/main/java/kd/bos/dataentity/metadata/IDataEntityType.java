// Stand-in for the host platform (not the real API): an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    IDataEntityProperty getPrimaryKey();
}
