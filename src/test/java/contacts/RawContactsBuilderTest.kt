/*
 * Checks that RawContactsBuilder marks as yield points the operations that
 * BatchOperations::isBatchBoundary picks from the given offsets. It also checks that buildUpdate
 * gives null for a contact that holds only phones.
 */
package contacts

import accounts.AccountKey
import app.contacts.BatchOperations
import models.Contact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RawContactsBuilderTest {
    @Test
    fun yieldPointsFallOnEachHundredthOperationOfABatch() {
        val contact = Contact.fromMap(mapOf("phone" to listOf(mapOf("number" to "1"), mapOf("number" to "2"))))
        val ops = RawContactsBuilder.buildOperations(contact, AccountKey(null, null), 98, 98, BatchOperations::isBatchBoundary)
        assertEquals(listOf(false, true, false), ops.map { it.isYieldAllowed })
        assertEquals(null, RawContactsBuilder.buildUpdate(1, contact))
    }
}
