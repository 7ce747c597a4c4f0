// Stand-in for the host platform: a multi-language text, one value per language number.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    Object getRawValue(String lang);

    void setItem(String lang, String value);

    Object getItem(String lang);

    Object getDefaultItem();
}
