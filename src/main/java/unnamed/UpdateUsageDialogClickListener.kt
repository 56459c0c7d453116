/*
 * Handles a dialog button press by logging the dialog and button index, dismissing the dialog,
 * then logging the user out through the activity; ids 0 and 1 differ only in the log label.
 */
package unnamed

import android.content.DialogInterface
import android.util.Log

import com.github.lorbevio.client.MainActivityOld

class UpdateUsageDialogClickListener(val id: Int, val activity: MainActivityOld) : DialogInterface.OnClickListener {
    
    // id 0 handles the negative button, id 1 the positive one; both log the user out
    override fun onClick(dialog: DialogInterface, i: Int) {
        // Any id besides 0 or 1 throws NullPointerException when a button is pressed.
        when (this.id) {
            0 -> {
                Log.d("ClashForAndroid", "NegativeButton onClick: " + dialog + ", i: " + i)
                dialog.dismiss()
                this.activity.logoutUser()
            }
            1 -> {
                Log.d("ClashForAndroid", "PositiveButton onClick: " + dialog + ", i: " + i)
                dialog.dismiss()
                this.activity.logoutUser()
            }
            else -> throw NullPointerException()
        }
    }
    
}
