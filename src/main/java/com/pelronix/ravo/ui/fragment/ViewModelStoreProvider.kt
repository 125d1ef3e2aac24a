/*
 * Calls ownerProducer on each invocation and casts the result, so a null or non-owner result fails
 * with an exception.
 */
package com.pelronix.ravo.ui.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** 从 ViewModelStoreOwner 提供 ViewModelStore。 */
class ViewModelStoreProvider(private val ownerProducer: () -> Any?) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = (ownerProducer() as ViewModelStoreOwner).viewModelStore
}
