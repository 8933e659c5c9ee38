/*
 * Reads which property groups an update rewrites: one contact's properties, or the union over
 * several contacts, e.g. {name} and {phone} give {name, phone}.
 */
package contacts

import models.Contact

/**
 * The property groups that contacts carry. An update loads these of the original and rewrites
 * them: a group left out stays as it was; a group given, even empty, replaces the stored one.
 */
object GroupMembership {
    fun getGroupMembership(contact: Contact): Set<String> = contact.properties

    fun getGroupMembership(contacts: List<Contact>): Set<String> = contacts.flatMapTo(mutableSetOf()) { it.properties }
}
