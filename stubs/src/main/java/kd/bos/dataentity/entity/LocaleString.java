// Stand-in for the host platform: a multi-language text kept as a map of language number to text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        setLocaleValue(localeValue);
    }

    public static LocaleString fromMap(Map<?, ?> map) {
        LocaleString value = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> value.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        return value;
    }

    /** The text of the current language. */
    @Override
    public String getLocaleValue() {
        return get(Lang.get().toString());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
