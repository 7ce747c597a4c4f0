// Stand-in for the host platform: a combo field with the items its metadata declares.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String type, String displayName, Object defaultValue, List<ValueMapItem> comboItems) {
        super(name, type, displayName, defaultValue, null);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
