// Stand-ins for the system's call log, contacts and SMS providers, which Robolectric lacks: each
// is one SQLite table with the columns that the code reads and writes. The example host and the
// tests register them under the system's authorities.
package standins

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.telephony.PhoneNumberUtils

open class TableProvider(private val table: String, private val columns: String) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? =
        db.query(table, projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        ContentUris.withAppendedId(uri, db.insert(table, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table, values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete(table, selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}

/** CallLog.Calls, at content://call_log/calls. */
class CallLogProvider : TableProvider("calls", "number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER")

/** ContactsContract: rows go in with display_name and number; PhoneLookup's
 *  content://com.android.contacts/phone_lookup/<number> finds them by the number's digits. */
class ContactsProvider : TableProvider("phones", "display_name TEXT, number TEXT") {
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values?.put("number", PhoneNumberUtils.normalizeNumber(values.getAsString("number")))
        return super.insert(uri, values)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? =
        super.query(uri, projection, "number = ?", arrayOf(PhoneNumberUtils.normalizeNumber(uri.lastPathSegment)), null)
}

/** Telephony.Sms: content://sms/inbox holds type 1, content://sms/sent type 2. */
class SmsProvider : TableProvider("sms", "address TEXT, body TEXT, date INTEGER, read INTEGER, seen INTEGER, type INTEGER") {
    private fun type(uri: Uri) = if (uri.lastPathSegment == "sent") 2 else 1

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values?.put("type", type(uri))
        return super.insert(uri, values)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? =
        super.query(uri, projection, "type = ?", arrayOf(type(uri).toString()), sortOrder)
}
