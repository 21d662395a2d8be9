/*
 * Serves media-store rows and files to the screens under test. install registers the provider
 * under the media authority, onCreate makes one table per collection, add inserts a row and
 * remembers its file, and query and openFile answer the app's content resolver from that state.
 * Ids come from one counter for both tables, so a uri's id alone finds its file.
 */
package com.galbelix.school.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.sql.DriverManager
import org.robolectric.Robolectric

/**
 * The phone's media store for the screen tests: the rows a test adds sit in an in-memory SQL table per
 * collection, so a query's selection and arguments are evaluated as the real store evaluates them, and
 * each row's file is served to openInputStream.
 */
class MediaStoreRows : ContentProvider() {

    /**
     * An unnamed H2 in-memory database belongs to this one connection alone, so each provider
     * instance starts with empty tables.
     */
    private val database = DriverManager.getConnection("jdbc:h2:mem:")

    /**
     * Files by row id. A row added without a file has no entry here, so opening it throws.
     */
    private val files = mutableMapOf<Long, File>()

    /**
     * Both collections share this counter, so an image and a video never get the same id.
     */
    private var lastId = 0L

    override fun onCreate(): Boolean {
        listOf("images", "video").forEach {
            database.createStatement().execute("create table $it (_id bigint, mime_type varchar, _size bigint, date_added bigint)")
        }
        return true
    }

    /** Adds a row to [collection] (an EXTERNAL_CONTENT_URI) and returns its uri. */
    fun add(collection: Uri, mimeType: String, size: Long, dateAdded: Long, file: File? = null): Uri {
        val id = ++lastId
        database.prepareStatement("insert into ${collection.pathSegments[1]} values (?, ?, ?, ?)").apply {
            setLong(1, id)
            setString(2, mimeType)
            setLong(3, size)
            setLong(4, dateAdded)
            execute()
        }
        file?.let { files[id] = it }
        return ContentUris.withAppendedId(collection, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Without a projection, the four stored columns come back in table order.
        val columns = projection ?: arrayOf("_id", "mime_type", "_size", "date_added")
        // The store keeps no thumbnails, so a thumbnail query finds none and the reader opens the file itself.
        if (uri.pathSegments[2] != "media") return MatrixCursor(columns)
        val statement = database.prepareStatement(
            "select ${columns.joinToString()} from ${uri.pathSegments[1]}" + (selection?.let { " where $it" } ?: "")
        )
        // JDBC numbers placeholders from 1, and each argument is bound as text, as a content
        // resolver passes it.
        selectionArgs?.forEachIndexed { i, arg -> statement.setString(i + 1, arg) }
        val rows = statement.executeQuery()
        return MatrixCursor(columns).apply {
            // Values are read by position, so each row lines up with columns in whatever order the
            // projection asked for.
            while (rows.next()) addRow(columns.indices.map { rows.getObject(it + 1) })
        }
    }

    /**
     * The mode is ignored and the file always opens read-only. A row added without a file raises
     * FileNotFoundException, and so does a recorded file that does not exist.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri)] ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun install(): MediaStoreRows = Robolectric.setupContentProvider(MediaStoreRows::class.java, MediaStore.AUTHORITY)
    }
}
