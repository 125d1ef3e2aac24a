/*
 * Widens a Boolean to Boolean?, which boxes it on the JVM.
 */
package unnamed

fun boxBoolean(source: Boolean): Boolean? {
    return source
}
