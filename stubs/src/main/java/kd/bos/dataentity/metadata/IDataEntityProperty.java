// Stand-in for the host platform: a property of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.entity.MainEntityType;

public interface IDataEntityProperty {

    String getName();

    MainEntityType getParent();
}
