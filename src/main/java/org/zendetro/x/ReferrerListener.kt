/*
 * Delivers the install referrer string to once. Any non-OK response, exception or service
 * disconnect yields "".
 */
package org.zendetro.x

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

// Передаёт строку install referrer в once; при ошибке или разрыве — пустую.
class ReferrerListener(
    private val client: InstallReferrerClient,
    private val once: (String) -> Unit
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(code: Int) {
        val url = if (code == InstallReferrerClient.InstallReferrerResponse.OK)
            // The property chain reads ReferrerDetails.installReferrer, and a null value becomes
            // "".
            try { client.installReferrer.installReferrer.orEmpty() } catch (_: Exception) { "" } else ""
        // The connection is ended before once runs.
        try { client.endConnection() } catch (_: Exception) {}
        once(url)
    }

    override fun onInstallReferrerServiceDisconnected() { once("") }
}
