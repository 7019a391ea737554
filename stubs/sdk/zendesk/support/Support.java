// Stand-in for the Zendesk Support SDK: the help centre of an initialised Zendesk account.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public void init(Zendesk zendesk) {
        if (!zendesk.isInitialized()) {
            throw new IllegalStateException("Zendesk.INSTANCE.init must be called before Support.INSTANCE.init");
        }
        this.zendesk = zendesk;
    }

    public boolean isInitialized() {
        return zendesk != null;
    }
}
