// Stand-in for the host platform: resource texts. Translation is the platform's job, so the given text is returned.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resKey, String bundle) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resKey, String bundle) {
        LocaleString value = new LocaleString();
        value.setItem("zh_CN", text);
        return value;
    }
}
