/*
 * Supplies the device's locale list as a LocaleSnapshot and caches the last result under a lock.
 * It also parses language tags into Locale objects, logging an error when a tag resolves to
 * undetermined.
 */
package app.locale

import sync.SyncLock
import android.os.LocaleList
import android.util.Log
import java.util.Locale

class AndroidLocaleProvider : LocaleProvider {
    private val lock = SyncLock()

    private var cachedList: LocaleList? = null
    private var cachedLocales: LocaleSnapshot? = null

    override fun getLocales(): LocaleSnapshot {
        // Read outside the lock; only the cache comparison and update are synchronized.
        val list = LocaleList.getDefault()
        return synchronized(lock) {
            // Fast path: if cached list hasn't changed, return immediately
            val cachedList = cachedList
            val cachedLocales = cachedLocales

            // Identity comparison: the cached snapshot is reused only when getDefault returns the
            // same LocaleList instance, while an equal but new list triggers a rebuild.
            if (cachedLocales != null && list === cachedList) {
                return@synchronized cachedLocales
            }

            // Rebuild the list
            val size = list.size()
            val items = ArrayList<LocaleItem>(size)
            for (i in 0 until size) {
                val locale = list[i]
                items += LocaleItem(locale)
            }

            val snapshot = LocaleSnapshot(items)
            this.cachedList = list
            this.cachedLocales = snapshot
            snapshot
        }
    }

    override fun parseLocaleTag(languageTag: String): Locale {
        val locale = Locale.forLanguageTag(languageTag)

        // Locale.forLanguageTag gives "und" for an ill-formed tag such as "en_US", and that Locale
        // is still returned after logging.
        if (locale.toLanguageTag() == "und") {
            Log.e(
                localeTag(),
                "The language tag $languageTag is not well-formed. " +
                        "Locale is resolved to Undetermined. " +
                        "Note that underscore '_' is not a valid subtag delimiter and must be replaced with '-'."
            )
        }

        return locale
    }
}
