/*
 * Dismiss callback for BottomAlertFragment whose handler does nothing when called.
 */
package za.co.alletro.dash.ui

import za.co.alletro.dash.fragments.BottomAlertFragment

class LoginAlertDismissListener : BottomAlertFragment.DismissListener {

    override fun onDismiss() {
    }

}
