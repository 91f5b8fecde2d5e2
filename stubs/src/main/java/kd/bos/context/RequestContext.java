/* Stand-in for the Kingdee Cosmic platform: current request context (one per JVM here), written from the callers. */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String userName = "admin";
    private String userType = "1";
    private String client = "web";

    public static RequestContext get() { return current; }
    /**
     * set replaces the one context shared by every thread, whereas the platform keeps a separate
     * context for each request thread.
     */
    public static void set(RequestContext ctx) { current = ctx; }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long id) { this.currUserId = id; }
    public String getUserId() { return String.valueOf(currUserId); }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
}
