// Stand-in for the Zendesk Support SDK (core): the account the help centre belongs to and who is
// asking.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;

    /**
     * This stub ignores the context, unlike the Zendesk SDK, which needs it to set itself up.
     */
    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        if (zendeskUrl == null || zendeskUrl.isEmpty() || applicationId == null || applicationId.isEmpty()
                || oauthClientId == null || oauthClientId.isEmpty()) {
            throw new IllegalArgumentException("Zendesk needs a url, an application id and a client id");
        }
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() {
        return zendeskUrl != null;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
