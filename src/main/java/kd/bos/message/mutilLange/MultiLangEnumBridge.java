/*
 * Lets message-center enums carry multilingual text through the platform bridge, adding nothing to
 * it.
 */
package kd.bos.message.mutilLange;

/**
 * 消息中心的多语言枚举文本，同平台的 MultiLangEnumBridge
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String resKey, String bundle) {
        super(text, resKey, bundle);
    }
}
