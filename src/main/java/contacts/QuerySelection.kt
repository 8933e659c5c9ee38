package contacts

/**
 * A selection and its bound arguments, null when it has no placeholders.
 */
class QuerySelection(
    val selection: String,
    val selectionArgs: Array<String>?,
)
