/*
 * Nullable contact-level values (display name, favorite, ringtone, voicemail, update time, lookup
 * key).
 */
package contacts

data class ContactLevelFields(
    val displayName: String?,
    val isFavorite: Boolean?,
    val customRingtone: String?,
    val sendToVoicemail: Boolean?,
    val lastUpdatedTimestamp: Long?,
    val lookupKey: String?,
)
