/*
 * Checks that MainActivity picks its start screen from saved state. With nothing saved, it shows
 * the activation layout and hides the main controls. Once an activated config is saved, a newly
 * set-up activity shows the controls and hides activation.
 */
package com.lorravel.vpn

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = Host.reset()

    @Test
    fun freshInstallShowsActivationAndActivatedConfigShowsMainControls() {
        var activity = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(View.VISIBLE, activity.layoutActivation.visibility)
        assertEquals(View.GONE, activity.layoutMainControls.visibility)

        activated().save(app)
        activity = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(View.GONE, activity.layoutActivation.visibility)
        assertEquals(View.VISIBLE, activity.layoutMainControls.visibility)
    }
}
