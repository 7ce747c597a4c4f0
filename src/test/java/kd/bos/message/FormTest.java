package kd.bos.message;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Console;
import standin.FormView;

/**
 * Opens forms through the stand-in's runtime, as the console does, on a freshly booted platform.
 */
public abstract class FormTest {

    @Before
    public void boot() {
        Console.boot();
        MsgServiceCacheHelper.CACHE.clear();
    }

    /** Opens a form for a new record (pk null) or a stored one, with custom parameters as key, value, ... */
    protected static FormView open(String formId, Object pk, Object... params) {
        return FormView.open(formId, pk, params(params));
    }

    protected static ListView list(String entity, Object... params) {
        return ListView.open(entity, params(params));
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** The stored record whose field has the value, or null. */
    protected static DynamicObject find(String entity, String field, Object value) {
        return QueryServiceHelper.queryOne(entity, "*", new QFilter(field, "=", value).toArray());
    }
}
