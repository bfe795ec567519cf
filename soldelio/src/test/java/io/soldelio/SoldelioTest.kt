package io.soldelio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class SoldelioTest : SdkTest() {

    @Test
    fun initHandsPluginsContextAndStoreAndRegistersThem() {
        val plugin = TestPlugin("p1")
        init(plugin)

        assertSame(app, plugin.givenContext)
        assertSame(Soldelio.koin().get<PayloadRepository>(), plugin.givenStorage)
        val states = Soldelio.isOptIn()
        assertEquals(1, states.size)
        assertSame(plugin, states[0].plugin)
        assertFalse(states[0].optIn)
    }
}
