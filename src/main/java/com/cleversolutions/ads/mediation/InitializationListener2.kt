package com.cleversolutions.ads.mediation

import androidx.annotation.WorkerThread

/**
 * Callback interface for network initialization, which agents await through initNetwork.
 */
interface InitializationListener2 {

    /**
     * Called with the wrapper of the network once its initialization is done.
     * @param wrapper Wrapper of the network.
     */
    @WorkerThread
    fun onMediationInitialized(wrapper: MediationAdapter)
}
