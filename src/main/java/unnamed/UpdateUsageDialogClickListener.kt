package unnamed

import android.content.DialogInterface
import android.util.Log

import com.github.lorbevio.client.MainActivityOld

public class UpdateUsageDialogClickListener(public final val id: Int, public final val activity: MainActivityOld) : DialogInterface.OnClickListener {
    
    // id 0 handles the negative button, id 1 the positive one; both log the user out
    public override fun onClick(di: DialogInterface, i: Int) {
        // Both branches dismiss and log out alike; only the log text differs. Any other id throws
        // NullPointerException, whatever button index i holds.
        when (this.id) {
            0 -> {
                Log.d("ClashForAndroid", "NegativeButton onClick: " + di + ", i: " + i, null)
                di.dismiss()
                this.activity.logoutUser()
            }
            1 -> {
                Log.d("ClashForAndroid", "PositiveButton onClick: " + di + ", i: " + i, null)
                di.dismiss()
                this.activity.logoutUser()
            }
            else -> throw NullPointerException()
        }
    }
    
}
