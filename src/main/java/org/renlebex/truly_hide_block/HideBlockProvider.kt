/*
 * Exposes HideBlock's rules and status as a content provider. Inserts under the rules path are
 * merged into this app's rules. A rules query returns every rule as a row in RULE_COLUMNS order,
 * and a status query returns the status as one row.
 */
package org.renlebex.truly_hide_block

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Serves [HideBlock]'s wire format to the suite's other apps at `content://<app>.hideblock/`:
 * "rules" takes in pushed rules and gives all of this app's, "status" says what this app may do.
 */
class HideBlockProvider : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Any other path, or no values, stores nothing and returns null; success returns the same
        // uri.
        if (uri.lastPathSegment != "rules" || values == null) return null
        HideBlock.merge(context!!, HideBlock.valuesToJson(values))
        return uri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? = when (uri.lastPathSegment) {
        "rules" -> MatrixCursor(HideBlock.RULE_COLUMNS).apply {
            for (rule in HideBlock.rules(context!!)) {
                val values = HideBlock.values(rule)
                addRow(HideBlock.RULE_COLUMNS.map { values.get(it) })
            }
        }
        "status" -> {
            val status = HideBlock.status(context!!)
            MatrixCursor(status.keys.toTypedArray()).apply {
                // Cursors have no boolean type, so true becomes 1 and false 0; other values pass
                // through unchanged.
                addRow(status.values.map { if (it is Boolean) (if (it) 1 else 0) else it })
            }
        }
        else -> null
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Writes other than insert change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
