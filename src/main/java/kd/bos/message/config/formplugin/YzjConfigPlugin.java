/*
 * Gives the display names of the two built-in public accounts, loaded through ResManager by fixed
 * resource keys.
 */
package kd.bos.message.config.formplugin;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 云之家公众号配置（msg_yzjconfig）
 */
public class YzjConfigPlugin {

    /**
     * 内置公众号（systempubacc、flowassist）的多语言名称，其他公众号返回 null
     */
    public static ILocaleString transDefaultPubName(Object pubaccName) {
        // The constant is the receiver of equals, so a null or non-string name falls through to
        // null instead of failing.
        if ("systempubacc".equals(pubaccName)) {
            return new LocaleString(ResManager.loadKDString("系统公众号", "YzjConfigPlugin_0", "bos-message-formplugin"));
        }
        if ("flowassist".equals(pubaccName)) {
            return new LocaleString(ResManager.loadKDString("流程助手", "YzjConfigPlugin_1", "bos-message-formplugin"));
        }
        return null;
    }
}
