/*
 * Routes a view click to one of the adapter's callbacks, picked by the constructor id, passing
 * along the bound log file.
 */
package unnamed

import android.view.View

import com.github.lorbevio.client.adapter.LogFileAdapter
import com.github.lorbevio.client.model.LogFile

class LogFileAdapterClickListener(val id: Int, val adapter: LogFileAdapter, val logFile: LogFile) : View.OnClickListener {
    
    // id 0 handles the menu button, id 1 the item itself
    override fun onClick(v: View) {
        // Other ids fail only on click, with a NullPointerException.
        when (this.id) {
            0 -> this.adapter.onMenuClicked.invoke(this.logFile)
            1 -> this.adapter.onItemClicked.invoke(this.logFile)
            else -> throw NullPointerException()
        }
    }
    
}
