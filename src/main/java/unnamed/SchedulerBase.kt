/*
 * Abstract scheduler that reports a parallelism level. The companion creates a platform default
 * once through PlatformDefaults and also holds a serializable DefaultScheduler that delegates to
 * that default.
 */
package unnamed

import java.io.Serializable

abstract class SchedulerBase {
    companion object {
        @JvmField
        val defaultInstance: DefaultScheduler = DefaultScheduler()

        @JvmStatic
        fun getDefault(): SchedulerBase = platformDefault

        private val platformDefault: SchedulerBase = PlatformDefaults.instance.createDefault()
    }

    abstract fun getParallelism(): Int

    class DefaultScheduler : SchedulerBase(), Serializable {
        private object SerializedScheduler : Serializable {
            private fun readResolve(): Any {
                return defaultInstance
            }

            private const val serialVersionUID: Long = 0L
        }

        override fun getParallelism(): Int = getDefault().getParallelism()

        /**
         * Serialization writes the placeholder object, and reading it back resolves to the shared
         * defaultInstance, so no second DefaultScheduler is made.
         */
        private fun writeReplace(): Any {
            return SerializedScheduler
        }
    }
}
