/*
 * Publishes a Boolean connectivity flag to its observers. When the first observer becomes active,
 * it posts the present state and registers a default-network callback. When the last observer
 * leaves, it unregisters that callback. Between these, callback events post true on availability
 * and false on loss.
 */
package com.ralronia.aegis.core.config

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

/**
 * Class to observe the current state of network connectivity
 */
internal class NetworkLiveData(reference: WeakReference<Context>) : LiveData<Boolean>() {

    private val contextRef = reference
    private val connectivityManager =
            reference.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback

    /**
     * Each call makes a fresh callback and stores it, so onInactive unregisters the one that the
     * latest onActive registered.
     */
    private fun createNetworkCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            postValue(true)
        }

        override fun onLost(network: Network) {
            postValue(false)
        }
    }.also { connectivityManagerCallback = it }

    private fun postCurrentState() {
        // When an active network exists, the capability check below posts after this legacy flag
        // and becomes the latest value; this flag stands alone only when there is no active
        // network.
        @Suppress("DEPRECATION")
        val isActiveNetworkConnected = connectivityManager.activeNetworkInfo?.isConnected ?: false
        postValue(isActiveNetworkConnected)

        // A network whose capabilities include neither cellular nor Wi-Fi transport yields false,
        // and so does one that reports no capabilities.
        connectivityManager.activeNetwork?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let { networkCapabilities ->
                postValue(
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                )
            } ?: postValue(false)
        }

    }

    override fun onActive() {
        super.onActive()
        postCurrentState()
        connectivityManager.registerDefaultNetworkCallback(createNetworkCallback())
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }
}
