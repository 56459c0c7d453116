/*
 * Builds the list from the log directory's files, sorted newest first by modification time, in a
 * LogFileAdapter.
 */
package com.github.lorbevio.client

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ListView
import com.github.lorbevio.client.adapter.LogFileAdapter
import com.github.lorbevio.client.common.utils.Log
import com.github.lorbevio.client.model.LogFile
import java.io.File

/** The app's log files, newest first: a row shows its text, its menu button deletes it. */
class LogsActivity : LinesActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refresh()
    }

    private fun refresh() {
        // listFiles returns null when the directory doesn't exist or can't be read, and the list
        // is then empty.
        val files = (Log.directory.listFiles() ?: emptyArray())
            .map { LogFile(it.name, it.lastModified()) }
            .sortedByDescending { it.date }
        // Clicking a row reads the whole file into a dialog. The menu deletes the file and then
        // rebuilds the list, so the screen stays in step with the directory.
        findViewById<ListView>(R.id.mainList).adapter = LogFileAdapter(this, files,
            onItemClicked = {
                AlertDialog.Builder(this)
                    .setTitle(it.fileName)
                    .setMessage(File(Log.directory, it.fileName).readText())
                    .show()
            },
            onMenuClicked = {
                File(Log.directory, it.fileName).delete()
                refresh()
            })
    }
}
