// Stand-in for the host platform: a resource text named by its key and bundle.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;
    private final String resKey;
    private final String bundle;

    public MultiLangEnumBridge(String text, String resKey, String bundle) {
        this.text = text;
        this.resKey = resKey;
        this.bundle = bundle;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resKey, bundle);
    }
}
