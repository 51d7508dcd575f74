/*
 * Shows a confirmation screen after publishing, with a close button, and loads one AdMob native ad
 * into a TemplateView. The loaded ad is kept in nativeAd so that onDestroy can release it. An ad
 * that arrives after the activity is destroyed is released at once instead of being shown. Load
 * failures are only logged, and the template is made visible only when an ad arrives.
 */
package ixveria.com.br.meupoema.activities

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds

class PoemPublishedSuccessActivity : AppCompatActivity() {

    private var nativeAd: NativeAd? = null
    private val tag: String = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poem_published_success)
        findViewById<ImageView>(ViewIds.iv_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@PoemPublishedSuccessActivity.finish()
            }
        })
        val builder = AdLoader.Builder(this, getString(R.string.admob_published_poem_native_ad_id))
        builder.forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
            override fun onNativeAdLoaded(nativeAd: NativeAd) {
                // The ad is stored before the check so that the field always refers to the most
                // recent ad, whether it is then shown or released.
                this@PoemPublishedSuccessActivity.nativeAd = nativeAd
                // isDestroyed exists only from API 17. On older devices the check is skipped and
                // the ad is always shown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this@PoemPublishedSuccessActivity.isDestroyed){
                    nativeAd.destroy()
                    this@PoemPublishedSuccessActivity.nativeAd = null
                } else {
                    // A style with nothing set on its builder, so the template keeps its default
                    // look.
                    val background = NativeTemplateStyle.Builder().build()
                    val template = findViewById<TemplateView>(R.id.my_native_ads_template)
                    template.setStyles(background)
                    template.visibility = View.VISIBLE
                    template.setNativeAd(nativeAd)
                }
            }
        })
        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.w(tag, "Native ads onAdFailedToLoad: ${adError.message}")
            }
        })

        // Options are built with no settings, so the loader uses the library defaults.
        val videoOptions = NativeAdOptions.Builder().build()

        builder.withNativeAdOptions(videoOptions)
        val adLoader = builder.build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad if one was loaded and not already released on arrival.
        nativeAd?.destroy()
    }
}
