/*
 * Holds one raw contact's ids and account and turns them into a map whose account is null when no
 * account is set.
 */
package entity

import accounts.AccountKey

/**
 * One raw contact behind a contact: its id, its sync source id and its account.
 */
data class RawContactInfo(
    val rawId: String?,
    val sourceId: String?,
    val accountKey: AccountKey?,
) {
    fun toMap(): Map<String, Any?> =
        mapOf("rawId" to rawId, "sourceId" to sourceId, "account" to accountKey?.toMap())
}
