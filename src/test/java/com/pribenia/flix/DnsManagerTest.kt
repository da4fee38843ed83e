/*
 * Checks that DnsManager.fallback moves to the next host of its list, stored with a trailing
 * slash, and that the choice survives a new DnsManager on the same context. With a single host,
 * fallback returns false and keeps that host.
 */
package com.pribenia.flix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DnsManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fallbackMovesToTheNextHostAndIsStored() {
        val dns = DnsManager(context)
        dns.setDnsList(listOf("http://a.example:8080", "http://b.example:8080"))
        assertTrue(dns.fallback())
        assertEquals("http://b.example:8080/", dns.currentDns)
        // A fresh instance reads the stored host, which shows the switch was persisted and not
        // only held in memory.
        assertEquals("http://b.example:8080/", DnsManager(context).currentDns)
    }

    @Test
    fun fallbackWithOneHostKeepsIt() {
        val dns = DnsManager(context)
        dns.setDnsList(listOf("http://a.example:8080"))
        assertFalse(dns.fallback())
        assertEquals("http://a.example:8080/", dns.currentDns)
    }
}
