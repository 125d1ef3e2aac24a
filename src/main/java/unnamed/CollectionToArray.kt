/*
 * Both functions copy a collection into an array by walking its iterator, starting from the
 * reported size and then trimming or growing when the iterator yields a different count.
 * toObjectArray always builds a new array, except that empty input returns the shared EMPTY_ARRAY.
 * toTypedArray writes into the caller's array when it is large enough, otherwise into a new one
 * with the same element type.
 */
package unnamed

private const val ARRAY_MAX = Int.MAX_VALUE - 2

@JvmField
val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

/**
 * Copies by iterating, so the result matches what the iterator yields even if size was stale.
 * Extra elements grow the array, and fewer elements trim it.
 */
fun Collection<*>.toObjectArray(): Array<Any?> {
    val size = size
    if (size == 0) return EMPTY_ARRAY
    val iter = iterator()
    if (!iter.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = iter.next()

        // Example: size reports 2 but three elements come; after two, i is 2, the array grows to
        // (2*3+1) ushr 1 = 3, the third element fills it exactly and the 3-slot array is returned.
        if (i >= result.size) {
            if (!iter.hasNext()) return result
            // the collection holds more than it reported: grow by about half
            var newSize = (result.size * 3 + 1).ushr(1)
            // Growth from 10 gives 15. ushr reads an overflowed n*3+1 as unsigned. If the result
            // still cannot exceed i, ARRAY_MAX is used, and at that cap OutOfMemoryError is
            // thrown.
            if (newSize <= i) {
                if (i >= ARRAY_MAX) throw OutOfMemoryError()
                newSize = ARRAY_MAX
            }
            result = result.copyOf(newSize)
        } else {
            // If size said 4 but only two elements come, the array is cut to length 2.
            if (!iter.hasNext()) return result.copyOf(i)
        }
    }
}

fun Collection<*>.toTypedArray(array: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        // An empty collection still writes a null terminator into the caller's array.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iter = iterator()
    if (!iter.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // a new array keeps the component type of the given one
    var result: Array<Any?> = if (size <= array.size) array else
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = iter.next()

        if (i >= result.size) {
            if (!iter.hasNext()) return result
            var newSize = (result.size * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= ARRAY_MAX) throw OutOfMemoryError()
                newSize = ARRAY_MAX
            }
            result = result.copyOf(newSize)
        } else {
            if (!iter.hasNext()) {
                // A reused caller array gets a null right after the last element to mark the end.
                return if (result === array) {
                    array.also { it[i] = null }
                } else {
                    result.copyOf(i)
                }
            }
        }
    }
}
