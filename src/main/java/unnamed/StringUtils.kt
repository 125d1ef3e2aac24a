/*
 * A single helper that turns a possibly null, padded string into a trimmed one.
 */
package unnamed

object StringUtils {
    /** An ad-unit id as the server sent it, without surrounding blanks ("" for none). */
    fun normalize(s: String?): String = s?.trim() ?: ""
}
