/*
 * Checks the quick settings tile with the VPN service class's static running flag driving its
 * state. The test saves English, the global mode and node fi-1 in the brain's preferences, then
 * clicks the tile twice. With running false the click starts the service with that node. With
 * running true the click sends the stop action, and the tile shows active with its on label.
 */
package org.zendetro.x

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

// The quick settings tile: follows the VPN, a click toggles it.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AexTileTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test fun clickStartsTheSavedModeOrStopsAndTheTileFollows() {
        // A null prepare result counts VPN consent as already given, so the first click can start
        // the service without asking for it.
        ShadowVpnService.setPrepareResult(null)
        L.lang = "en"
        Brain.prefs(RuntimeEnvironment.getApplication()).edit().putString("lang", "en")
            .putString("svc_mode", "global").putString("svc_node", "fi-1").commit()
        val tile = Robolectric.setupService(AexTile::class.java)
        tile.onClick()
        val start = app.nextStartedService
        assertEquals("fi-1", start.getStringExtra(XVpnService.EXTRA_NODE))
        // The start alone does not turn the tile on: it stays inactive until the running flag is
        // set.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // running is static and shared with other tests, so the finally block resets it even when
        // an assertion fails.
        XVpnService.running = true
        try {
            tile.onClick()
            assertEquals(XVpnService.ACTION_STOP, app.nextStartedService.action)
            assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
            assertEquals(L.t("tile_on"), tile.qsTile.label)
        } finally { XVpnService.running = false }
    }
}
