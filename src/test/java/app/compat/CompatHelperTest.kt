package app.compat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompatHelperTest {
    @Test
    fun clock() {
        assertEquals(1, CompatHelper(9).getPriority())
    }
}
