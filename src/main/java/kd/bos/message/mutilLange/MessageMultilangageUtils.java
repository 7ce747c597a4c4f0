/*
 * Helpers for multilingual values: copying an ORM locale value into a new LocaleString, and
 * listing the languages the system has enabled.
 */
package kd.bos.message.mutilLange;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 消息中心多语言工具类
 */
public class MessageMultilangageUtils {

    /**
     * 将 ORM 读出的多语言值复制为 LocaleString
     */
    public static LocaleString swithLocaleStringFromOrm(ILocaleString value) {
        LocaleString localeString = new LocaleString();
        // A new object is always returned; a null value gives an empty LocaleString rather than
        // null.
        if (value != null) {
            localeString.putAll(value);
        }
        return localeString;
    }

    /**
     * 系统启用的语言
     */
    public static List<Lang> getSupportLangs() {
        List<Lang> langs = new ArrayList<>();
        // The list follows the order InteServiceHelper returns.
        for (EnabledLang enabledLang : InteServiceHelper.getMultiLangEnabledLang()) {
            langs.add(Lang.valueOf(enabledLang.getNumber()));
        }
        return langs;
    }
}
