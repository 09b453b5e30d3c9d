package com.ralronia.aegis.ui.view.internal

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

/**
 * [Observer] backed by a function as the callback
 * @param T the type of value received
 */
internal class FunctionObserver<T: Any>(private val function: (T?) -> Unit): Observer<T?>, FunctionAdapter {
    /**
     * Each change is handed straight to the wrapped function, including null values.
     */
    override fun onChanged(value: T?) { function.invoke(value) }
    override fun getFunctionDelegate(): Function<*> { return function }
    /**
     * Two wrappers count as equal when they hold the same function object, so a new wrapper
     * matches an earlier one.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else { false }
    }
    /**
     * Hash follows the function to stay consistent with equals.
     */
    override fun hashCode(): Int { return functionDelegate.hashCode() }
}
