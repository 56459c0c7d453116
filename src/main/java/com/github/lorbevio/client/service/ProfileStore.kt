/*
 * Keeps profile rows in a one-table SQLite database and each profile's downloaded config in
 * files/profiles/<id>.yaml. A profile is reserved by acquireUnused, filled in by update,
 * downloaded by commitAsync and chosen by setActive. Changes that affect the active profile are
 * broadcast to this package, and ClashService listens for them. Database reads and writes run on
 * the caller's thread. Downloads go through the shared Volley queue and complete a Deferred from
 * its callbacks.
 */
package com.github.lorbevio.client.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.github.lorbevio.client.service.model.Profile
import com.github.lorbevio.client.utils.VolleySingleton
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** The profiles, in SQLite, and each profile's config file in the app's files. */
class ProfileStore(private val context: Context) : SQLiteOpenHelper(context, "profiles.db", null, 1) {
    /**
     * Runs only when the database file is first created. The active column holds 1 for the chosen
     * profile and 0 for the others.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE profiles (id INTEGER PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, " +
                    "uri TEXT NOT NULL, auto_update INTEGER NOT NULL, update_interval INTEGER NOT NULL, " +
                    "active INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun queryAll(): List<Profile> = query(null)

    fun queryById(id: Long): Profile? = query("id = ?", id.toString()).firstOrNull()

    /**
     * If several rows were marked, returns the lowest id. setActive keeps the mark to a single
     * row.
     */
    fun queryActive(): Profile? = query("active = ?", "1").firstOrNull()

    /** Reserves the lowest unused id for a new, empty profile and returns it. */
    fun acquireUnused(type: Profile.Type, source: String?): Long {
        val used = queryAll().map { it.id }.toSet()
        // Walks 0, 1, 2 and so on up to the first unused value. For example, with ids {0, 1, 3} it
        // picks 2.
        val id = generateSequence(0L) { it + 1 }.first { it !in used }
        // The row starts with an empty name, autoUpdate off and an interval of 0. A null source is
        // stored as an empty uri.
        writableDatabase.insert("profiles", null, values(Profile(id, "", type, Uri.parse(source ?: ""), false, 0)))
        return id
    }

    fun update(id: Long, profile: Profile) {
        // The row keeps the id given here, whatever profile.id holds. active is not among the
        // values written, so the row's mark stays as it was.
        writableDatabase.update("profiles", values(profile.copy(id = id)), "id = ?", arrayOf(id.toString()))
    }

    fun delete(id: Long) {
        writableDatabase.delete("profiles", "id = ?", arrayOf(id.toString()))
        // The config file goes too. Deleting a file that doesn't exist just returns false.
        configFile(id).delete()
    }

    /** Downloads the profile's config; fails when the download does. */
    fun commitAsync(id: Long): Deferred<Unit> {
        val result = CompletableDeferred<Unit>()
        // An unknown id completes the Deferred at once with FileNotFoundException, and no request
        // is sent.
        val profile = queryById(id)
            ?: return result.apply { completeExceptionally(FileNotFoundException("no profile $id")) }
        // On success, creates profiles/ if needed and replaces the whole config with the response
        // body before completing. On an error, the Deferred fails with Volley's error, so await
        // rethrows it.
        VolleySingleton.getInstance(context).addToRequestQueue(
            StringRequest(Request.Method.GET, profile.uri.toString(), { config ->
                configFile(id).apply { parentFile?.mkdirs() }.writeText(config)
                // Only a download of the active profile triggers a reload. Any other profile just
                // gets its file updated.
                if (queryActive()?.id == id) changed()
                result.complete(Unit)
            }, { error -> result.completeExceptionally(error) })
        )
        return result
    }

    fun setActive(id: Long) {
        // (id = ?) evaluates to 1 or 0 for each row. For example, setActive(2) marks row 2 and
        // clears every other row in one statement.
        writableDatabase.execSQL("UPDATE profiles SET active = (id = ?)", arrayOf(id))
        changed()
    }

    /**
     * The path depends only on the id, so a reused id writes to the same file name.
     */
    fun configFile(id: Long) = File(context.filesDir, "profiles/$id.yaml")

    /** Tells a running proxy service to load the active profile again. */
    private fun changed() = context.sendBroadcast(Intent(ACTION_PROFILE_CHANGED).setPackage(context.packageName))

    /**
     * Rows come back ordered by id and are read until the cursor runs out. use closes the cursor
     * even if reading a row throws.
     */
    private fun query(selection: String?, vararg args: String): List<Profile> =
        readableDatabase.query("profiles", null, selection, args, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) profile(cursor) else null }.toList()
        }

    /**
     * valueOf throws for a type name missing from Profile.Type. Any nonzero auto_update reads as
     * true.
     */
    private fun profile(c: Cursor) = Profile(
        c.getLong(c.getColumnIndexOrThrow("id")),
        c.getString(c.getColumnIndexOrThrow("name")),
        Profile.Type.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),
        Uri.parse(c.getString(c.getColumnIndexOrThrow("uri"))),
        c.getInt(c.getColumnIndexOrThrow("auto_update")) != 0,
        c.getLong(c.getColumnIndexOrThrow("update_interval")),
    )

    private fun values(p: Profile) = ContentValues().apply {
        put("id", p.id)
        put("name", p.name)
        put("type", p.type.name)
        put("uri", p.uri.toString())
        // The Boolean is stored in SQLite as 1 or 0, which profile reads back.
        put("auto_update", p.autoUpdate)
        put("update_interval", p.updateInterval)
    }

    companion object {
        const val ACTION_PROFILE_CHANGED = "com.github.lorbevio.client.PROFILE_CHANGED"
    }
}
