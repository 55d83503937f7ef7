package unnamed

import android.app.Dialog
import android.content.Context

/** The root of the app's dialogs, and the class where binding lookups stop. */
open class BaseDialog(context: Context, themeResId: Int) : Dialog(context, themeResId)
