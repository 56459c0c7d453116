/*
 * Adapter for the log list. It builds one row per LogFile in the order given, showing the file's
 * name and modification time, with a click listener on the row and another on its menu view.
 */
package com.github.lorbevio.client.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.github.lorbevio.client.R
import com.github.lorbevio.client.model.LogFile
import unnamed.LogFileAdapterClickListener

class LogFileAdapter(
    private val context: Context,
    private val files: List<LogFile>,
    val onItemClicked: (LogFile) -> Unit,
    val onMenuClicked: (LogFile) -> Unit,
) : BaseAdapter() {
    override fun getCount() = files.size

    override fun getItem(position: Int) = files[position]

    /**
     * The position doubles as the id, so an id names a row only until the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val file = files[position]
        // A recycled convertView is reused. Its texts and both listeners are set again below, so
        // nothing from its previous row stays behind.
        return (convertView ?: LayoutInflater.from(context).inflate(R.layout.item_log_file, parent, false)).apply {
            findViewById<TextView>(R.id.fileName).text = file.fileName
            // date is in epoch milliseconds and is formatted in the device's default time zone.
            findViewById<TextView>(R.id.date).text = DateFormat.format("yyyy/MM/dd HH:mm", file.date)
            // The row and its menu get listeners that differ only in the first argument. Both
            // carry this adapter and this row's file.
            setOnClickListener(LogFileAdapterClickListener(1, this@LogFileAdapter, file))
            findViewById<View>(R.id.menu).setOnClickListener(LogFileAdapterClickListener(0, this@LogFileAdapter, file))
        }
    }
}
