package org.renlebex.truly_dialer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun smoke() {
        val app = RuntimeEnvironment.getApplication()
        println("PKG " + app.packageName)
        println("PROV " + app.packageManager.resolveContentProvider("org.renlebex.truly_dialer.hideblock", 0))
        println("Q " + app.contentResolver.query(org.renlebex.truly_hide_block.HideBlock.uri("org.renlebex.truly_dialer", "status"), null, null, null, null)?.count)
    }
}
