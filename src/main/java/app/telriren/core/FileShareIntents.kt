/*
 * Builds a chooser for sending a file as text, using a FileProvider content URI under the given
 * authority.
 */
package app.telriren.core

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object FileShareIntents {
    fun createShareIntent(context: Context, file: File, authority: String): Intent {
        val filePath: String = file.absolutePath
        val filesDir: String = context.filesDir.absolutePath
        // A path outside filesDir is reported through Logger rather than rejected here;
        // getUriForFile still decides whether the provider can serve the file.
        if (!filePath.startsWith(filesDir)) {
            Logger.log(
                """
                File must be located at ${context.filesDir.absolutePath}. 
                Instead got: ${file.absolutePath}
            """.trimIndent()
            )
        }
        val uri = FileProvider.getUriForFile(
            context,
            authority,
            file
        )

        return Intent(Intent.ACTION_SEND).also {
            it.type = "text/*"
            it.putExtra(Intent.EXTRA_STREAM, uri)
        }.let {
            Intent.createChooser(it, file.name)
        }
    }
}
