// Stand-in for the host platform's request context: the current user and org.
package kd.bos.context;

public class RequestContext {

    /**
     * One shared context with fixed ids here; the platform keeps one per request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long orgId = 1L;
    private long userId = 1L;
    private String userName = "admin";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }
}
