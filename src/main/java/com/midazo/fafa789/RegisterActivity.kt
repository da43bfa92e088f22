/*
 * Reuses the portal screen but loads the bare httpUri extra, with no keys query.
 */
package com.midazo.fafa789

class RegisterActivity : MainActivity() {

    override fun portalUrl(): String = intent.getStringExtra("httpUri").orEmpty()
}
