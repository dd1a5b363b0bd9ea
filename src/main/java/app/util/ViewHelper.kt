/*
 * Collects small static helpers for several libraries, plus instance methods that let the class
 * serve as a shadow and view-compat delegate. The helpers fall into groups: UTC calendar handling,
 * array sizing, sorted-array search and collection-to-array copying, Gson element reading and
 * writing, WebSocket channel reads and queue flushing, Rx fatal-error rethrowing, null and
 * argument checks, and color, elevation and permission helpers. Argument and null checks throw
 * through sanitizeStackTrace, which cuts this class's own frames off the trace first. The instance
 * shadow methods keep their values in a ChipShadowState taken from the host's background state.
 * The only mutable shared state is the reflective View flags field, which is looked up once and
 * then reused.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import cardshadow.ChipDelegate
import cardshadow.ChipShadowState
import cardshadow.ShadowHost
import cardshadow.ShadowMath
import androidx.core.content.PermissionChecker
import androidx.core.graphics.ColorUtils
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.resources.MaterialAttributes
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapePath
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import org.java_websocket.WebSocketImpl
import org.java_websocket.WrappedByteChannel
import rx.exceptions.OnErrorFailedException
import rx.exceptions.OnErrorNotImplementedException
import viewcompat.ViewCompatDelegate
import androidx.appcompat.widget.WithHint
import java.io.EOFException
import java.io.IOException
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.Arrays
import java.util.Calendar
import java.util.Objects
import java.util.TimeZone

/**
 * Instances act as delegates. The shadow methods read and write the ChipShadowState behind a host,
 * and the attach and detach callbacks do nothing here.
 */
open class ViewHelper : ChipDelegate, ViewCompatDelegate
{
    constructor()
    {
    }

    constructor(i: Int, f: Float, f2: Float)
    {
    }

    // Configures a swipe-to-dismiss behavior. Fading starts after 10% and ends at 60% of the
    // view's width, and only start-to-end swipes dismiss.
    constructor(behavior: SwipeDismissBehavior<*>)
    {
        behavior.setStartAlphaSwipeDistance(0.1f)
        behavior.setEndAlphaSwipeDistance(0.6f)
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END)
    }

    companion object
    {
        // Reflective handle to View.mViewFlags, filled on first use by setViewFlags. It stays null
        // if the field could not be found.
        @JvmField
        var viewFlagsField: Field? = null

        // Set after the first lookup attempt whether it succeeded or not, so getDeclaredField runs
        // only once.
        @JvmField
        var viewFlagsFieldFetched: Boolean = false

        @JvmField
        val INSTANCE: ViewHelper = ViewHelper()

        // Shared zero-length result that collectionToArray returns for empty collections.
        @JvmField
        val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

        @JvmField
        val EMPTY_INTS: IntArray = IntArray(0)

        @JvmField
        val EMPTY_LONGS: LongArray = LongArray(0)

        @JvmField
        val EMPTY_OBJECTS: Array<Any?> = arrayOfNulls<Any>(0)

        @JvmStatic
        fun utcTimeZone(): TimeZone
        {
            return TimeZone.getTimeZone("UTC")
        }

        @JvmStatic
        fun today(): Calendar
        {
            // Takes the current instant and returns midnight of that instant's UTC date, not of
            // the local date, in a UTC calendar.
            return startOfDay(Calendar.getInstance())
        }

        @JvmStatic
        fun emptyUtcCalendar(): Calendar
        {
            // A cleared calendar has every field unset, so its time is epoch millisecond zero in
            // UTC.
            return utcCalendarOf(null)
        }

        @JvmStatic
        fun utcCalendarOf(calendar: Calendar?): Calendar
        {
            // Copying timeInMillis keeps the same instant but reads its fields in UTC. For
            // example, 00:30 in a UTC+2 zone becomes 22:30 of the previous day.
            val instance = Calendar.getInstance(utcTimeZone())
            if (calendar == null)
            {
                instance.clear()
            }
            else
            {
                instance.timeInMillis = calendar.timeInMillis
            }
            return instance
        }

        @JvmStatic
        fun idealIntArraySize(need: Int): Int
        {
            // Rounds an int count up through the byte sizing. For need 5, idealByteArraySize(20)
            // is 20, which gives 5. For need 6, idealByteArraySize(24) is 52, which gives 13.
            return idealByteArraySize(need * 4) / 4
        }

        @JvmStatic
        fun idealLongArraySize(need: Int): Int
        {
            // Same rounding with 8 bytes per element. For need 3, idealByteArraySize(24) is 52,
            // and 52 / 8 gives 6.
            return idealByteArraySize(need * 8) / 8
        }

        @JvmStatic
        fun isSubclassOf(type: Class<*>, superType: Class<*>): Boolean
        {
            var result = true
            // Any class counts as a subclass of Object, so this check comes before the Object test
            // on type.
            if (Any::class.java == superType)
            {
                return true
            }
            // Object itself is a subclass of nothing but Object, which the earlier check already
            // handled.
            if (Any::class.java == type)
            {
                result = false
            }
            else if (superType != type)
            {
                // Interfaces and primitives have no superclass, so they match nothing here.
                val superclass = type.superclass
                // Recurses up the superclass chain only, so an interface passed as superType
                // matches only when type is that same interface. For example, Integer reaches
                // Number in one step.
                result = superclass != null && isSubclassOf(superclass, superType)
            }
            return result
        }

        @JvmStatic
        fun layerColor(background: Int, overlay: Int, alpha: Float): Int
        {
            // Scales the overlay's own alpha by the given fraction, then composites it over the
            // background. For example, an overlay alpha of 128 with alpha 0.5 becomes round(64.0),
            // which is 64.
            return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * alpha)), background)
        }

        // Copies the hint of the nearest WithHint ancestor into the editor info.
        @JvmStatic
        fun fillHintFromParent(connection: InputConnection?, info: EditorInfo, view: View): InputConnection?
        {
            // An existing hint is kept. The walk stops at the first WithHint or at a parent
            // that is not a View.
            if (connection != null && info.hintText == null)
            {
                var parent = view.parent
                while (parent is View)
                {
                    if (parent is WithHint)
                    {
                        info.hintText = parent.getHint()
                        return connection
                    }
                    parent = parent.getParent()
                }
                // The connection is returned unchanged on every path; only info may be modified.
                return connection
            }
            return connection
        }

        @JvmStatic
        fun parseElement(reader: JsonReader): JsonElement
        {
            // Tells an EOF before the first token (an empty document) apart from an EOF in the
            // middle of a value, which is a syntax error.
            var isEmpty = true
            try
            {
                reader.peek()
                // peek succeeded, so the document has at least one token. Any EOF after this point
                // means the input was cut short.
                isEmpty = false
                return TypeAdapters.JSON_ELEMENT.read(reader)
            }
            catch (e: EOFException)
            {
                // an empty document reads as null
                if (!isEmpty)
                {
                    throw (JsonSyntaxException(e))
                }
                return JsonNull.INSTANCE
            }
            catch (e: MalformedJsonException)
            {
                throw (JsonSyntaxException(e))
            }
            catch (e: IOException)
            {
                throw (JsonSyntaxException(e))
            }
            catch (e: NumberFormatException)
            {
                // A number literal that cannot be parsed is reported as a syntax error, like the
                // cases above.
                throw (JsonSyntaxException(e))
            }
        }

        // Adds an empty animator that spans the longest child so the set lasts that long.
        @JvmStatic
        fun playTogetherWithDuration(set: AnimatorSet, list: MutableList<Animator>)
        {
            // The set's length is taken as the latest end time among the children. For example, a
            // 300 ms child with a 100 ms delay and a 250 ms child with no delay give 400 ms.
            val size = list.size
            var total = 0L
            for (i in 0 until size)
            {
                val child = list[i]
                total = Math.max(total, child.duration + child.startDelay)
            }
            val animator: Animator = ValueAnimator.ofInt(0, 0)
            animator.setDuration(total)
            // Inserts into the caller's list at index 0, so the list passed in grows by one
            // element.
            list.add(0, animator)
            set.playTogether(list)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readInto(buffer: ByteBuffer, webSocket: WebSocketImpl, channel: ByteChannel): Boolean
        {
            // The buffer is reused, so clear drops any bytes left from the last read. flip then
            // exposes only the bytes just read, from position 0 to the read count.
            buffer.clear()
            val read = channel.read(buffer)
            buffer.flip()
            // A return of -1 means end of stream, so the socket is told and false is returned. A
            // read of zero bytes also returns false, but without that notice.
            if (read == -1)
            {
                webSocket.eot()
                return false
            }
            return read != 0
        }

        @JvmStatic
        fun sanitizeStackTrace(e: Throwable): Throwable
        {
            // Removes every frame up to and including the last one from this class or its
            // companion, so the trace starts at the first frame after it. With frames
            // [ViewHelper$Companion.throwNpe, Caller.run], lastIndex is 0 and only Caller.run
            // remains. When no frame matches, lastIndex stays -1 and the whole trace is kept.
            val name = ViewHelper::class.java.name
            // static members run inside the companion class
            val companionName = Companion::class.java.name
            val stackTrace = e.stackTrace
            val length = stackTrace.size
            var lastIndex = -1
            for (index in 0 until length)
            {
                val className = stackTrace[index].className
                if (name == className || companionName == className)
                {
                    lastIndex = index
                }
            }
            e.stackTrace = Arrays.asList(*stackTrace).subList(lastIndex + 1, length).toTypedArray()
            return e
        }

        @JvmStatic
        fun setElevation(view: View, elevation: Float)
        {
            val background = view.background
            // Works only on a ShadowedDrawable background. updateZ runs only when the value really
            // changes, so repeating the same elevation does no work.
            if (background is ShadowedDrawable)
            {
                val state = background.shapeState
                if (state.elevation != elevation)
                {
                    state.elevation = elevation
                    background.updateZ()
                }
            }
        }

        // Sums the elevation of all ancestors when the elevation overlay is enabled.
        @JvmStatic
        fun setParentElevation(view: View, drawable: ShadowedDrawable)
        {
            val overlay = drawable.shapeState.overlay
            if (overlay != null && overlay.enabled)
            {
                var parent = view.parent
                var total = 0.0f
                // Adds the elevation of each View ancestor until the first parent that is not a
                // View. For example, parents at 2 and 4 give 6.
                while (parent is View)
                {
                    total += parent.elevation
                    parent = parent.getParent()
                }
                val state = drawable.shapeState
                // As in setElevation, the state is updated and updateZ called only on a change.
                if (state.parentElevation != total)
                {
                    state.parentElevation = total
                    drawable.updateZ()
                }
            }
        }

        @JvmStatic
        fun setFieldValue(field: Field?, target: Any?, value: Any?)
        {
            if (field == null)
            {
                // throwParameterIsNull always throws. The explicit throw after it ends the branch,
                // so field is known to be non-null below.
                throwParameterIsNull("receiver\$0")
                throw (NullPointerException())
            }
            try
            {
                field.set(target, value)
            }
            catch (e: IllegalAccessException)
            {
            }
        }

        @JvmStatic
        fun nullSafeEquals(a: Any?, b: Any?): Boolean
        {
            // Two nulls are equal, null against a non-null value is not, and otherwise a.equals(b)
            // decides.
            return if (a == null) b == null else a.equals(b)
        }

        @JvmStatic
        fun throwIfFatal(th: Throwable)
        {
            // Rethrows the error types listed below and returns normally for every other
            // throwable, so the caller can go on to handle those.
            if (th is OnErrorNotImplementedException)
            {
                throw (th)
            }
            if (th is OnErrorFailedException)
            {
                val wrapped: RuntimeException = th
                val cause = wrapped.cause
                // An OnErrorFailedException is unwrapped when its cause is itself a
                // RuntimeException; otherwise the wrapper is thrown.
                if (cause is RuntimeException)
                {
                    throw (cause)
                }
                throw (wrapped)
            }
            // StackOverflowError is itself a VirtualMachineError, so both this check and the next
            // one rethrow it.
            if (th is StackOverflowError)
            {
                throw (th)
            }
            if (th is VirtualMachineError)
            {
                throw (th)
            }
            if (th is ThreadDeath)
            {
                throw (th)
            }
            if (th is LinkageError)
            {
                throw (th)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun flushOutQueue(webSocket: WebSocketImpl, channel: ByteChannel): Boolean
        {
            // peek leaves the head buffer in the queue. A buffer is removed with poll only after
            // it has been written completely.
            var buffer: ByteBuffer? = webSocket.outQueue.peek()
            if (buffer == null)
            {
                // With nothing queued, a wrapped channel may still hold data of its own, so it is
                // asked to write more.
                if (channel is WrappedByteChannel)
                {
                    if (channel.isNeedWrite())
                    {
                        channel.writeMore()
                    }
                }
            }
            else
            {
                do
                {
                    channel.write(buffer)
                    // A partial write stops the flush. The rest of the buffer stays at the head of
                    // the queue for the next call.
                    if (buffer!!.remaining() > 0)
                    {
                        return false
                    }
                    webSocket.outQueue.poll()
                    buffer = webSocket.outQueue.peek()
                } while (buffer != null)
            }
            // Closes the channel only once the queue is empty and the socket has asked to flush
            // and close. The close happens under the socket's lock.
            if (webSocket.outQueue.peek() == null && webSocket.isFlushAndClose())
            {
                synchronized(webSocket) {
                    channel.close()
                }
            }
            // True means nothing is left to send, including any data held inside a
            // WrappedByteChannel.
            return channel !is WrappedByteChannel || !channel.isNeedWrite()
        }

        @JvmStatic
        fun throwNpe()
        {
            // Builds the exception with its trace cut at this class's frames, then throws it.
            val e = KotlinNullPointerException()
            sanitizeStackTrace(e)
            throw (e)
        }

        // Returns the index of the value, or the bitwise complement of its insertion point.
        @JvmStatic
        fun binarySearchInts(array: IntArray, size: Int, value: Int): Int
        {
            // Searches only the first size elements, which must be sorted ascending. For [2, 5, 9]
            // and value 6, mid goes 1 then 2, low ends at 2, and the result is -3. For value 5 the
            // result is 1. With duplicates, any matching index may be returned.
            var high = size - 1
            var low = 0
            while (low <= high)
            {
                // The unsigned shift keeps the midpoint correct even when low + high goes past
                // Int.MAX_VALUE.
                val mid = (low + high).ushr(1)
                val midValue = array[mid]
                if (midValue < value)
                {
                    low = mid + 1
                    continue
                }
                // Reached only when midValue is not below value, so this test holds only when the
                // two are equal.
                if (midValue <= value)
                {
                    return mid
                }
                high = mid - 1
            }
            return low.inv()
        }

        @JvmStatic
        fun throwParameterIsNull(paramName: String)
        {
            // Takes the class and method name from index 3 of the current thread's stack, and the
            // message reports that pair with the parameter name.
            val element = Thread.currentThread().stackTrace[3]
            val className = element.className
            val methodName = element.methodName
            val e = IllegalArgumentException("Parameter specified as non-null is null: method "
                    + className + "." + methodName + ", parameter " + paramName)
            sanitizeStackTrace(e)
            throw (e)
        }

        @JvmStatic
        fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int
        {
            // Works the same way as binarySearchInts, over a sorted LongArray. It returns the
            // index, or the complement of the insertion point.
            var high = size - 1
            var low = 0
            while (low <= high)
            {
                val mid = (low + high).ushr(1)
                val midValue = array[mid]
                if (midValue < value)
                {
                    low = mid + 1
                    continue
                }
                if (midValue <= value)
                {
                    return mid
                }
                high = mid - 1
            }
            return low.inv()
        }

        @JvmStatic
        fun collectionToArray(collection: Collection<*>): Array<Any?>
        {
            // The array is sized from collection.size, but the iterator decides the final length.
            // A shorter run is trimmed, and a longer run grows the array.
            val size = collection.size
            var result: Array<Any?>
            if (size != 0)
            {
                val iterator = collection.iterator()
                if (iterator.hasNext())
                {
                    result = arrayOfNulls<Any>(size)
                    var i = 0
                    while (true)
                    {
                        val next = i + 1
                        result[i] = iterator.next()
                        if (next >= result.size)
                        {
                            if (!iterator.hasNext())
                            {
                                return result
                            }
                            // Grows by about one and a half times: (next * 3 + 1) >>> 1. For
                            // example, a size-2 collection that yields a third element grows to 3,
                            // and the array returned has length 3.
                            var newSize = (next * 3 + 1).ushr(1)
                            // When the growth overflows and is not larger than next, the new size
                            // is capped at 2147483645. If next has already reached that cap,
                            // OutOfMemoryError is thrown.
                            if (newSize <= next)
                            {
                                if (next >= 2147483645)
                                {
                                    throw (OutOfMemoryError())
                                }
                                newSize = 2147483645
                            }
                            result = Arrays.copyOf(result, newSize)
                            checkExpressionNotNull(result, "Arrays.copyOf(result, newSize)")
                        }
                        else if (!iterator.hasNext())
                        {
                            // The iterator ended early. For example, a reported size of 3 with
                            // only 2 elements returns an array of length 2.
                            result = Arrays.copyOf(result, next)
                            checkExpressionNotNull(result, "Arrays.copyOf(result, size)")
                            return result
                        }
                        i = next
                    }
                }
            }
            // An empty collection, or one whose iterator yields nothing, returns the shared empty
            // array.
            result = EMPTY_ARRAY
            return result
        }

        @JvmStatic
        fun appendClassTag(obj: Any?, builder: StringBuilder)
        {
            if (obj == null)
            {
                builder.append("null")
            }
            else
            {
                // Anonymous classes have an empty simple name. For those, the binary name after
                // the last dot is used, so a.b.Outer$1 becomes Outer$1.
                var simpleName = obj.javaClass.simpleName
                if (simpleName.length <= 0)
                {
                    simpleName = obj.javaClass.name
                    val lastDot = simpleName.lastIndexOf('.')
                    if (lastDot > 0)
                    {
                        simpleName = simpleName.substring(lastDot + 1)
                    }
                }
                builder.append(simpleName)
                builder.append('{')
                // Appends the identity hash in hex after the brace, so two instances of one class
                // can be told apart even if they override hashCode.
                builder.append(Integer.toHexString(System.identityHashCode(obj)))
            }
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun collectionToArrayInto(collection: Collection<*>, array: Array<Any?>): Array<Any?>
        {
            // Follows the toArray(T[]) pattern. The caller's array is filled in place when it is
            // big enough, and otherwise a new array is made.
            var target = array
            Objects.requireNonNull(target)
            val size = collection.size
            var i = 0
            if (size == 0)
            {
                // For an empty collection, the first slot of a non-empty target is set to null to
                // mark the end.
                if (target.size > 0)
                {
                    target[0] = null
                }
            }
            else
            {
                val iterator = collection.iterator()
                if (iterator.hasNext())
                {
                    var result: Array<Any?>
                    if (size <= target.size)
                    {
                        result = target
                    }
                    else
                    {
                        // The new array uses the target's component type, so the result has the
                        // caller's runtime type. For example, a String[] target gives a String[]
                        // result.
                        val created: Any? = java.lang.reflect.Array.newInstance(target.javaClass.componentType, size)
                        if (created == null)
                        {
                            throw (TypeCastException("null cannot be cast to non-null type kotlin.Array<kotlin.Any?>"))
                        }
                        result = created as Array<Any?>
                    }
                    while (true)
                    {
                        val next = i + 1
                        result[i] = iterator.next()
                        // The array is exactly full. It is returned as is if the iterator is done,
                        // and otherwise it grows as in collectionToArray.
                        if (next >= result.size)
                        {
                            if (!iterator.hasNext())
                            {
                                target = result
                                return target
                            }
                            var newSize = (next * 3 + 1).ushr(1)
                            if (newSize <= next)
                            {
                                if (next >= 2147483645)
                                {
                                    throw (OutOfMemoryError())
                                }
                                newSize = 2147483645
                            }
                            result = Arrays.copyOf(result, newSize)
                            checkExpressionNotNull(result, "Arrays.copyOf(result, newSize)")
                        }
                        else if (!iterator.hasNext())
                        {
                            // When the caller's own array was used and has room left, a null goes
                            // right after the last element. For example, 2 elements in a length-4
                            // target leave target[2] null.
                            if (result === target)
                            {
                                target[next] = null
                                return target
                            }
                            // A freshly made array that was only partly filled is trimmed to the
                            // real count.
                            target = Arrays.copyOf(result, next)
                            checkExpressionNotNull(target, "Arrays.copyOf(result, size)")
                            return target
                        }
                        i = next
                    }
                }
                // The collection reported a size but its iterator was empty, so this is handled
                // like the empty case.
                if (target.size > 0)
                {
                    target[0] = null
                }
            }
            return target
        }

        @JvmStatic
        fun checkArgument(condition: Boolean)
        {
            if (!condition)
            {
                throw (IllegalArgumentException())
            }
        }

        @JvmStatic
        fun checkNonNegative(value: Int): Int
        {
            // Returns the value so the check can be used inline in an expression.
            if (value < 0)
            {
                throw (IllegalArgumentException())
            }
            return value
        }

        @JvmStatic
        fun checkExpressionNotNull(value: Any?, expression: String)
        {
            if (value == null)
            {
                // The message names the checked expression, for example "Arrays.copyOf(result,
                // newSize) must not be null".
                val e = IllegalStateException(expression + " must not be null")
                sanitizeStackTrace(e)
                throw (e)
            }
        }

        @JvmStatic
        fun requireNonNull(value: Any?, message: Any?): Any
        {
            if (value == null)
            {
                // A null message gives the text "null", because Kotlin's toString on a null Any?
                // returns that string.
                throw (NullPointerException(message.toString()))
            }
            return value
        }

        @JvmStatic
        @Throws(IOException::class)
        fun writeElement(element: JsonElement, writer: JsonWriter)
        {
            // The writing counterpart of parseElement, using the same Gson JsonElement adapter.
            TypeAdapters.JSON_ELEMENT.write(writer, element)
        }

        // Returns 0 when granted, -1 when the permission is denied and -2 when the app op is denied.
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int
        {
            val myPid = android.os.Process.myPid()
            val myUid = android.os.Process.myUid()
            var packageName: String? = context.packageName
            // First checks the runtime permission for this process's own pid and uid. A denial
            // here returns -1 without checking any app op.
            val granted = context.checkPermission(permission, myPid, myUid)
            var result = PermissionChecker.PERMISSION_DENIED
            if (granted != PackageManager.PERMISSION_DENIED)
            {
                // A permission with no matching app op counts as granted once the runtime check
                // passes.
                val op = AppOpsManager.permissionToOp(permission)
                if (op != null)
                {
                    if (packageName == null)
                    {
                        // Without a package name, the first package that shares this uid is used.
                        // If the uid has no packages, the result is denied.
                        val packagesForUid = context.packageManager.getPackagesForUid(myUid)
                        if (packagesForUid == null || packagesForUid.size <= 0)
                        {
                            return result
                        }
                        packageName = packagesForUid[0]
                    }
                    // noteProxyOpNoThrow records the op for the package, and any mode other than
                    // MODE_ALLOWED returns the app-op denial.
                    if (context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName) != AppOpsManager.MODE_ALLOWED)
                    {
                        return PermissionChecker.PERMISSION_DENIED_APP_OP
                    }
                }
                result = PermissionChecker.PERMISSION_GRANTED
            }
            return result
        }

        @JvmStatic
        fun createCorner(family: Int): ViewHelper
        {
            // ROUNDED, and any family other than CUT, gives a RoundedCorner. Only CUT gives a
            // CutCorner.
            if (family != CornerFamily.ROUNDED)
            {
                if (family != CornerFamily.CUT)
                {
                    return RoundedCorner()
                }
                return CutCorner()
            }
            return RoundedCorner()
        }

        @JvmStatic
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float
        {
            // Plain Euclidean distance. For example, from (0, 0) to (3, 4) it is 5.
            return Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
        }

        @JvmStatic
        fun areEqual(a: Any?, b: Any?): Boolean
        {
            // Identity is checked first, so the same reference is equal without calling equals.
            // Otherwise a non-null a decides through equals.
            return a === b || a != null && a.equals(b)
        }

        @JvmStatic
        fun resolveColor(context: Context, attr: Int, fallback: Int): Int
        {
            // resolve returns null when the theme does not define the attribute, and then the
            // fallback is used. Otherwise the raw data int is returned, which is the color for
            // color attributes.
            val value = MaterialAttributes.resolve(context, attr)
            if (value != null)
            {
                return value.data
            }
            return fallback
        }

        @JvmStatic
        fun resolveColorOrThrow(view: View, attr: Int): Int
        {
            // Fails when the theme lacks the attribute, and uses the view's canonical class name
            // in the error.
            return MaterialAttributes.resolveOrThrow(view.context, attr, view.javaClass.canonicalName)
        }

        @JvmStatic
        fun startOfDay(calendar: Calendar?): Calendar
        {
            // Converts to UTC first, then copies only year, month and day into a cleared UTC
            // calendar, so the time of day becomes zero. For example, 23:30 at UTC-5 is 04:30 UTC
            // the next day, so the result is midnight of that next UTC day. A null input gives
            // midnight of the epoch day.
            val utc = utcCalendarOf(calendar)
            val result = emptyUtcCalendar()
            result.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
            return result
        }

        @JvmStatic
        fun javaObjectType(type: KClass<*>?): Class<*>
        {
            if (type == null)
            {
                throwParameterIsNull("receiver\$0")
                throw (NullPointerException())
            }
            // Non-primitive classes are returned as they are. Primitives are mapped to their boxed
            // classes, for example int to java.lang.Integer and void to java.lang.Void.
            var result: Class<*> = (type as ClassBasedDeclarationContainer).jClass
            if (!result.isPrimitive)
            {
                return result
            }
            when (result.name)
            {
                "double" -> result = Double::class.javaObjectType
                "int" -> result = Int::class.javaObjectType
                "byte" -> result = Byte::class.javaObjectType
                "char" -> result = Char::class.javaObjectType
                "long" -> result = Long::class.javaObjectType
                "void" -> result = Void::class.java
                "boolean" -> result = Boolean::class.javaObjectType
                "float" -> result = Float::class.javaObjectType
                "short" -> result = Short::class.javaObjectType
                else ->
                {
                }
            }
            return result
        }

        @JvmStatic
        fun idealByteArraySize(need: Int): Int
        {
            // Returns the smallest value (1 shl i) - 12, for i from 4 to 31, that holds need. For
            // example, need 3 gives 4, need 20 gives 20 and need 21 gives 52. If need fits none of
            // these, need itself is returned.
            for (i in 4 until 32)
            {
                val size = (1 shl i) - 12
                if (need <= size)
                {
                    return size
                }
            }
            return need
        }

        @JvmStatic
        fun lerp(start: Float, end: Float, fraction: Float): Float
        {
            // A fraction of 0 gives start and 1 gives end. For example, from 0 to 8 at 0.25 gives
            // 2. The fraction is not clamped, so values outside 0..1 extrapolate.
            return fraction * end + (1.0f - fraction) * start
        }

        @JvmStatic
        fun clamp(value: Int, min: Int, max: Int): Int
        {
            // The lower bound is checked before the upper one.
            if (value < min)
            {
                return min
            }
            if (value > max)
            {
                return max
            }
            return value
        }
    }

    open fun getShadowRadius(host: ShadowHost): Float
    {
        return getShadowState(host).shadowRadius
    }

    open fun getShadowElevation(host: ShadowHost): Float
    {
        // Elevation is read from the host itself, not from the shadow state.
        return host.getElevation()
    }

    open fun parse(reader: JsonReader): JsonElement
    {
        // Forces lenient parsing for this call. The finally block restores the caller's setting
        // even when parsing throws.
        val lenient = reader.isLenient
        reader.isLenient = true
        try
        {
            return parseElement(reader)
        }
        catch (e: StackOverflowError)
        {
            // Very deep nesting can overflow the stack. That error, like running out of memory, is
            // turned into a JsonParseException that names the reader. Other exceptions from
            // parseElement pass through unchanged.
            throw (JsonParseException("Failed parsing JSON source: " + reader + " to Json", e))
        }
        catch (e: OutOfMemoryError)
        {
            throw (JsonParseException("Failed parsing JSON source: " + reader + " to Json", e))
        }
        finally
        {
            reader.isLenient = lenient
        }
    }

    open fun setShadowTint(host: ShadowHost, colorStateList: ColorStateList)
    {
        getShadowState(host).tint = colorStateList
    }

    open fun setShadowRadius(host: ShadowHost, radius: Float)
    {
        val state: ChipShadowState = getShadowState(host)
        val compatPadding = host.usesCompatPadding()
        val preventOverlap = host.preventsCornerOverlap()
        // When radius and both host flags already match the state, only the padding is recomputed.
        // Nothing else in the state changes.
        if (radius == state.shadowRadius && state.insetForPadding == compatPadding && state.insetForCorners == preventOverlap)
        {
            if (!host.usesCompatPadding())
            {
                host.setShadowPadding(0, 0, 0, 0)
            }
            else
            {
                val shadowRadius = getShadowState(host).shadowRadius
                val cornerRadius = getShadowState(host).cornerRadius
                // The padding is rounded up to whole pixels, so 3.2 becomes 4. Left and right use
                // the horizontal value, and top and bottom use the vertical one.
                val horizontal: Int = Math.ceil(ShadowMath.horizontalPadding(shadowRadius, cornerRadius, host.preventsCornerOverlap()).toDouble()).toInt()
                val vertical: Int = Math.ceil(ShadowMath.verticalPadding(shadowRadius, cornerRadius, host.preventsCornerOverlap()).toDouble()).toInt()
                host.setShadowPadding(horizontal, vertical, horizontal, vertical)
            }
            return
        }
        state.shadowRadius = radius
        state.insetForPadding = compatPadding
        state.insetForCorners = preventOverlap
        // Called after the three stored values change, with null as its argument.
        state.invalidateBounds(null)
        // The state now matches, so this call takes the branch above and reapplies the padding.
        setShadowRadius(host, radius)
    }

    open fun setViewFlags(view: View, flags: Int)
    {
        // The reflective lookup runs once. If the field is missing, viewFlagsField stays null and
        // every later call does nothing.
        if (!viewFlagsFieldFetched)
        {
            try
            {
                val declaredField: Field = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField = declaredField
                declaredField.isAccessible = true
            }
            catch (unused: NoSuchFieldException)
            {
            }
            viewFlagsFieldFetched = true
        }
        val field: Field? = viewFlagsField
        if (field != null)
        {
            try
            {
                // replaces the visibility bits (0xC) of the current flags
                field.setInt(view, flags.or(field.getInt(view).and(0xc.inv())))
            }
            catch (unused2: IllegalAccessException)
            {
            }
        }
    }

    open fun getShadowState(host: ShadowHost?): ChipShadowState
    {
        // Fails with a NullPointerException for a null host, and with a ClassCastException if the
        // background state is not a ChipShadowState.
        return host!!.getBackgroundState() as ChipShadowState
    }

    open fun drawEdge(length: Float, center: Float, interpolation: Float, path: ShapePath)
    {
        // Draws a straight line to (length, 0) whatever the center and interpolation are.
        path.lineTo(length, 0.0f)
    }

    open fun getElevationFor(view: View): Float
    {
        throw (NullPointerException())
    }

    open fun setCachedName(str: String)
    {
    }

    open fun releaseView(view: View)
    {
        throw (NullPointerException())
    }

    open fun setPaddingCompat(view: View, left: Int, top: Int, right: Int, bottom: Int)
    {
        throw (NullPointerException())
    }

    open fun setElevationCompat(view: View, f: Float)
    {
        throw (NullPointerException())
    }

    override fun onViewAttach(view: View)
    {
    }

    override fun onViewDetach(view: View)
    {
    }

    open fun setMatrix(view: View, matrix: Matrix)
    {
        throw (NullPointerException())
    }

    open fun applyMatrix(view: View, matrix: Matrix)
    {
        throw (NullPointerException())
    }

    open fun registerLabel(str: String)
    {
    }

    open fun captureView(view: View)
    {
        throw (NullPointerException())
    }

    open fun logError(str: String, th: Throwable)
    {
    }

    open fun drawCorner(path: ShapePath, angle: Float, interpolation: Float, radius: Float)
    {
        throw (NullPointerException())
    }

}
