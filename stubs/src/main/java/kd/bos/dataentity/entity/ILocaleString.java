// Stand-in for the host platform: a multi-language text, one value per language number.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    default Object getRawValue(String lang) {
        return get(lang);
    }

    default void setItem(String lang, String value) {
        put(lang, value);
    }

    default Object getItem(String lang) {
        return get(lang);
    }

    default Object getDefaultItem() {
        return getLocaleValue();
    }
}
