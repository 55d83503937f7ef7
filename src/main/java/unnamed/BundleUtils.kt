/*
 * Builds an Android Bundle from key/value pairs by testing each value's runtime type and calling
 * the matching typed put method, with Size and SizeF handed to BundleSizeUtils. The when branches
 * depend on their order, because many values match more than one branch. A value that no branch
 * accepts stops the whole build with an IllegalArgumentException that names its key.
 */
package unnamed

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.Serializable

@Suppress("NOTHING_TO_INLINE", "DEPRECATION")
object BundleUtils {

    /**
     * The Bundle is presized to the pair count. Branch order decides the stored type: boxed
     * primitives are caught before Serializable, Bundle before Parcelable because a Bundle is
     * Parcelable, and object arrays before Serializable because Java arrays are Serializable. A
     * plain String goes through putCharSequence.
     */
    fun createBundle(vararg pairs: KeyValue<String, Any?>): Bundle {
        val size = pairs.size
        val b = Bundle(size)
        for ((rawKey, value) in pairs) {
            val key = rawKey as String
            when (value) {
                // A null value is still stored, as a null String, so the key is present in the
                // result.
                null -> b.putString(key, null as String?)
                is Boolean -> b.putBoolean(key, value) 
                is Byte -> b.putByte(key, value) 
                is Char -> b.putChar(key, value) 
                is Double -> b.putDouble(key, value) 
                is Float -> b.putFloat(key, value) 
                is Int -> b.putInt(key, value) 
                is Long -> b.putLong(key, value) 
                is Short -> b.putShort(key, value) 

                is Bundle -> b.putBundle(key, value) 
                is CharSequence -> b.putCharSequence(key, value) 
                is Parcelable -> b.putParcelable(key, value) 

                is BooleanArray -> b.putBooleanArray(key, value) 
                is ByteArray -> b.putByteArray(key, value) 
                is CharArray -> b.putCharArray(key, value) 
                is DoubleArray -> b.putDoubleArray(key, value) 
                is FloatArray -> b.putFloatArray(key, value) 
                is IntArray -> b.putIntArray(key, value) 
                is LongArray -> b.putLongArray(key, value) 
                is ShortArray -> b.putShortArray(key, value) 

                is Array<*> -> {
                    // The runtime element class of the array decides the put method, e.g. String
                    // for arrayOf("a"); an array class always has a component type, so the !!
                    // cannot fail.
                    val componentType = value::class.java.componentType
                    @Suppress("UNCHECKED_CAST") 
                    when {
                        Parcelable::class.java.isAssignableFrom(componentType!!) -> {
                            b.putParcelableArray(key, value as Array<Parcelable?>)
                        }
                        // String is tested before CharSequence because String implements
                        // CharSequence, so a String array reaches putStringArray rather than
                        // putCharSequenceArray.
                        String::class.java.isAssignableFrom(componentType) -> {
                            b.putStringArray(key, value as Array<String?>)
                        }
                        CharSequence::class.java.isAssignableFrom(componentType) -> {
                            b.putCharSequenceArray(key, value as Array<CharSequence?>)
                        }
                        // Any other Serializable element type, e.g. Integer from arrayOf(1, 2),
                        // stores the whole array as one Serializable value.
                        Serializable::class.java.isAssignableFrom(componentType) -> {
                            b.putSerializable(key, value as Serializable)
                        }
                        else -> {
                            val valueType = componentType.canonicalName
                            throw IllegalArgumentException(
                                    "Illegal value array type $valueType for key \"$key\"")
                        }
                    }
                }

                is Serializable -> b.putSerializable(key, value) 

                is IBinder -> b.putBinder(key, value) 

                is Size -> BundleSizeUtils.putSize(b, key, value)
                is SizeF -> BundleSizeUtils.putSizeF(b, key, value)
                else -> {
                    val valueType = value::class.java.canonicalName
                    throw IllegalArgumentException("Illegal value type $valueType for key \"$key\"")
                }
            }
        }
        return b
    }
}

/** Puts the two size types, whose Bundle methods exist since API 21. */
object BundleSizeUtils {
    fun putSize(bundle: Bundle, key: String, value: Size?) = bundle.putSize(key, value)

    fun putSizeF(bundle: Bundle, key: String, value: SizeF?) = bundle.putSizeF(key, value)
}
