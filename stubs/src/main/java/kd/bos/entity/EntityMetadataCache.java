// Stand-in for the host platform: entity types read from the metadata files.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber).getType();
    }
}
