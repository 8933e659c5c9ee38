/*
 * Holds a contacts account's type and name and turns it into a plain map and back. Only fromMap
 * rejects nulls.
 */
package accounts

/**
 * An account that raw contacts belong to. Null type and name stand for the device's local account.
 */
data class AccountKey(
    val type: String?,
    val name: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf("type" to type, "name" to name)

    companion object {
        /**
         * A map with a "type" and a "name" string gives their key; a null map, or one missing
         * either, gives null.
         */
        fun fromMap(map: Map<*, *>?): AccountKey? {
            val type = map?.get("type") as? String ?: return null
            // The map cannot be null here, or the line above would have returned. A map with only
            // "type" gives null. So does the local account's toMap, whose two values are null.
            val name = map["name"] as? String ?: return null
            return AccountKey(type, name)
        }
    }
}
