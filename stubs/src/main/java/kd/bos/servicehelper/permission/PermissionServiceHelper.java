// Stand-in for the host platform: answers permission checks from the grant records (perm_grant) in the data store.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        QFilter grant = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entity)
            .and("permitem", "=", permItemId);
        return Store.query("perm_grant", grant.toArray()).length > 0;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItemId) {
        return checkPermission(userId, appId, entity, permItemId);
    }
}
