// Stand-in for the Zendesk Support SDK (guide): a plain help-centre screen naming the account's help
// centre and the person asking.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class HelpCenterActivity extends Activity {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public void show(Context context) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub shows one text view with the account url and an anonymous user's name and
        // email, unlike the Zendesk SDK's screen, which lists the help centre's articles.
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        if (Support.INSTANCE.isInitialized()) {
            StringBuilder lines = new StringBuilder("Help Centre\n").append(Zendesk.INSTANCE.getZendeskUrl());
            Identity identity = Zendesk.INSTANCE.getIdentity();
            if (identity instanceof AnonymousIdentity) {
                lines.append("\n\n").append(((AnonymousIdentity) identity).getName())
                        .append("\n").append(((AnonymousIdentity) identity).getEmail());
            }
            text.setText(lines);
        } else {
            text.setText("Help Centre is not available: Support is not initialised.");
        }
        setTitle("Help Centre");
        setContentView(text);
    }
}
