/*
 * Function type with five parameters returning R, built on Kotlin's FunctionBase.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase

interface FunctionOf5<P1, P2, P3, P4, P5, R> : FunctionBase<R>
