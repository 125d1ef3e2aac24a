/*
 * Function type with six parameters returning R, built on Kotlin's FunctionBase.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase

interface FunctionOf6<P1, P2, P3, P4, P5, P6, R> : FunctionBase<R>
