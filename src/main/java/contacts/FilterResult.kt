/*
 * Holds a nullable list of contact id strings.
 */
package contacts

data class FilterResult(
    val contactIds: List<String>?,
)
