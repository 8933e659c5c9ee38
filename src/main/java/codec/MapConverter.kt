/*
 * Rekeys a map by each key's toString; when two keys print alike, e.g. 1 and "1", the later one
 * wins.
 */
package codec

object MapConverter {
    /**
     * Keys become their string form; values stay as they are.
     */
    fun toStringKeyed(map: Map<*, *>): Map<String, Any?> =
        map.entries.associate { (key, value) -> key.toString() to value }
}
