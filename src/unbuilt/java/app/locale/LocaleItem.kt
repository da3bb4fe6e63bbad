/*
 * Wraps a Locale whose equality, hash and string form all use its language tag, so two items with
 * the same tag compare equal.
 */
package app.locale

import java.util.Locale

class LocaleItem
{
    // Parsing goes through the provider returned by Transition.getProvider().
    constructor(languageTag: String) : this(
        Transition.getProvider().parseLocaleTag(languageTag),
    )

    constructor(locale: Locale)
    {
        this.locale = locale
    }

    val locale: Locale
    val languageTag: String get()
    {
        return locale.languageTag
    }

    override fun equals(other: Any?): Boolean
    {
        if (other === null) return false
        if (other !is LocaleItem) return false
        if (this === other) return true

        return languageTag == other.languageTag
    }

    override fun hashCode(): Int
    {
        return languageTag.hashCode()
    }

    override fun toString(): String
    {
        return languageTag
    }

    companion object {}
}
