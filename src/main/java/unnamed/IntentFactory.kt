package unnamed

import android.content.Context
import android.content.Intent

/**
 * A base class that provides an [Intent] to launch and extracts a return value from an
 * activity result.
 */
public abstract class IntentFactory {

    /**
     * A holder for a value returned by the [prepare] function.
     */
    public class Holder internal constructor(internal val value: Any?)

    /**
     * Optional preparation step. Returns null unless overridden.
     */
    public open fun prepare(context: Context, input: Any?): Holder? =
        null

    /**
     * Creates an intent using the specified [context] and optional [input] data.
     */
    public abstract fun createIntent(context: Context, input: Any?): Intent

    /**
     * Extracts a return value with the given [resultCode] and [intent].
     * @param resultCode The integer result code that was returned from the launched activity.
     * @param intent An optional intent with a return value. Can be null.
     */
    public abstract fun parseResult(resultCode: Int, intent: Intent?): Any?
}
