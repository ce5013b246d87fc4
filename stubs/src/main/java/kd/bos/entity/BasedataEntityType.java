// Stand-in for the platform: type of the entities declared "basedata" in the entity schema.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends DynamicObjectType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
