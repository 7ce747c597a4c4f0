// Stand-in for the host platform: texts a form keeps while it is open.
package kd.bos.form;

import java.util.List;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(List<String> keys);
}
