package ixveria.com.br.meupoema.util

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

/**
 * Google Mobile Ads request configuration (test device IDs).
 */
object AdRequestHelper {

    /** Hashed device ids registered for test ads. */
    private val testDeviceIds: List<String> = listOf(
        "BBAB67D2A81335658EC6125F6F67A7B6"
    )

    /** Applies the configured test device ids to the shared Mobile Ads client. */
    fun applyTestDeviceConfig() {
        // Test ids must be set before ads are requested, or earlier requests are served as normal
        // ads.
        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(testDeviceIds)
            .build()
        MobileAds.setRequestConfiguration(configuration)
    }
}
