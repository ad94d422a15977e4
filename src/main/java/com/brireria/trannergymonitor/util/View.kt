/*
 * Lets a view's click start a suspending handler in the owner's lifecycle scope, and exposes the
 * view's parent as a View.
 */
package com.brireria.trannergymonitor.util

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Provide setOnClickListener to coroutines
 */
fun View.setOnClickCoroutine(owner: LifecycleOwner, listener: suspend (View) -> Unit) {
    setOnClickListener {
        owner.lifecycleScope.launch {
            listener.invoke(it)
        }
    }
}

/**
 * The cast throws if the parent is null or is not a View.
 */
val View.parentView get() = parent as View
