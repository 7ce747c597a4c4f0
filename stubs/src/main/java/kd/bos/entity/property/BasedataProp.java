// Stand-in for the host platform: a field that refers to records of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String type, String displayName, String refEntity) {
        super(name, type, displayName, null, refEntity);
    }
}
