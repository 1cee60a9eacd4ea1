/*
 * LiveData that wraps each registered observer, so an observer gets a value only if setValue
 * marked its wrapper pending after it was added. Each set value therefore reaches each observer at
 * most once. Wrappers are kept in a set, so registering the same observer twice does nothing, and
 * removal works with either the wrapper or the original observer. In PreferFirstObserver mode, a
 * value set while no observer exists is marked pending on the next wrapper added through observe.
 */
package com.cymevia.securecomm.ui2.mvvm

import androidx.annotation.MainThread
import androidx.collection.ArraySet
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * 每个值只分发给观察者一次的LiveData
 * PreferFirstObserver模式下，没有观察者时设置的值会交给第一个观察者
 * */
open class LiveEvent<T>(private val config: LiveEventConfig = LiveEventConfig.Normal) :
    MediatorLiveData<T>() {

    // 维护一个观察者集合
    private val observers = ArraySet<ObserverWrapper<in T>>()
    /**
     * Set only in PreferFirstObserver mode when setValue runs with no observers; the next observe
     * call clears it.
     */
    private var hasValueWithoutFirstObserver = false

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Identity check on the wrapped observer skips a repeat registration.
        if (observers.none { it.observer === observer }) {
            val wrapper = ObserverWrapper(observer)
            // LiveData replays the current value once the owner is active; marking this wrapper
            // pending lets that replay through.
            if (hasValueWithoutFirstObserver) {
                hasValueWithoutFirstObserver = false
                wrapper.newValue()
            }
            observers.add(wrapper)
            super.observe(owner, wrapper)
        }
    }

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        // No pending flag is set here, so this observer only gets values set after it registers.
        if (observers.none { it.observer === observer }) {
            val wrapper = ObserverWrapper(observer)
            observers.add(wrapper)
            super.observeForever(wrapper)
        }
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {

        // Fast path when the caller passes a wrapper; otherwise search by the wrapped observer.
        if (observer is ObserverWrapper<in T> && observers.remove(observer)) {
            super.removeObserver(observer)
            return
        }
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
            val wrapper = iterator.next()
            if (wrapper.observer == observer) {
                iterator.remove()
                // The superclass only knows wrappers, so the wrapper must be removed, not the
                // caller's observer.
                super.removeObserver(wrapper)
                break
            }
        }
    }

    @MainThread
    override fun setValue(t: T?) {
        if (config == LiveEventConfig.PreferFirstObserver && observers.isEmpty()) {
            hasValueWithoutFirstObserver = true
        }
        // Wrappers are marked before super.setValue dispatches, so active observers get this value
        // once. Inactive ones get the latest value when they become active.
        observers.forEach { it.newValue() }
        super.setValue(t)
    }

    private class ObserverWrapper<T>(
        val observer: Observer<in T>
    ) : Observer<T> {
        private var pending = false

        /**
         * Dispatches without a new setValue find pending false and are dropped.
         */
        override fun onChanged(value: T) {
            if (pending) {
                pending = false
                observer.onChanged(value)
            }
        }

        fun newValue() {
            pending = true
        }
    }
}
