// Stand-in for the host platform: one item of a combo field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final LocaleString name;
    private final String value;

    public ValueMapItem(LocaleString name, String value) {
        this.name = name;
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
