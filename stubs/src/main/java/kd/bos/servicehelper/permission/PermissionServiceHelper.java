// Stand-in for the host platform's permission service: every user holds every permission item.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return true;
    }
}
