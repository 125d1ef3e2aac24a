/*
 * Each invocation returns the same instance given to the constructor.
 */
package com.pelronix.ravo.ui.fragment

import androidx.fragment.app.Fragment

/** 返回所给 Fragment 的函数。 */
class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
