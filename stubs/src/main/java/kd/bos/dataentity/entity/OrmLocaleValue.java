// Stand-in for the host platform: the multi-language value of a stored field, a map of language number to text. It is
// not a LocaleString. Beside the languages it holds the "GLang" entry, the default language's text, which the code reads
// by name where a language has no text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {

    @Override
    public String put(String lang, String text) {
        String old = super.put(lang, text);
        if (lang.equals(InteServiceHelper.getDefaultLangNumber())) {
            super.put("GLang", text);
        }
        return old;
    }

    /** The text of the current language. */
    @Override
    public String getLocaleValue() {
        return get(Lang.get().toString());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
