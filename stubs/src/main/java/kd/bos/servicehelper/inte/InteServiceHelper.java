// Stand-in for the host platform: the enabled languages (zh_CN, en_US, zh_TW), zh_CN the default.
package kd.bos.servicehelper.inte;

import java.util.Arrays;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {

    public static String getDefaultLangNumber() {
        return "zh_CN";
    }

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return Arrays.asList(new EnabledLang("zh_CN", "简体中文"), new EnabledLang("en_US", "English"),
            new EnabledLang("zh_TW", "繁體中文"));
    }
}
