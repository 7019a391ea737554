/*
 * Shows the activity_account_settings layout and nothing more; callers open it through the
 * companion helper, which builds an explicit intent and passes it to Functions.fireIntent.
 */
package za.co.alletro.dash.ui.profile

import android.content.Intent
import android.os.Bundle
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.ui.BaseActivity

class AccountSettingsActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: BaseActivity?) {
            // A null activity is skipped silently, so nothing is launched.
            activity?.let {
                val intent = Intent(it, AccountSettingsActivity::class.java);
                Functions.fireIntent(it, intent, true);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
    }
}
