/*
 * Detail screen for one team notice. It reads a Serializable PublicNotification from the intent
 * and shows its author picture, name, date, title and body. It closes if the extra is missing, and
 * the Up arrow acts as Back.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.models.PublicNotification
import ixveria.com.br.meupoema.util.UserAgentProvider

/**
 * Shows a public (team) notification passed under "publicNotificationData".
 */
class ViewPublicNotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_public_notification)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // An absent key gives null, and the nullable cast passes that null on to the check below.
        // An extra of another type still throws ClassCastException.
        val notification = intent.getSerializableExtra("publicNotificationData") as PublicNotification?
        if (notification == null) {
            finish()
            return
        }

        // The default picture shows while the author image loads and stays if the load fails.
        GlideApp.with(this).load(UserAgentProvider.toGlideUrl(notification.admProfileImg))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(findViewById<ImageView>(R.id.adm_profile_img))
        findViewById<TextView>(R.id.adm_name).text = notification.admName
        // The date is shown as stored; nothing here formats it.
        findViewById<TextView>(R.id.notification_date).text = notification.date
        findViewById<TextView>(R.id.notification_title).text = notification.title
        findViewById<TextView>(R.id.notification_body).text = notification.body
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in onCreate is handled as Back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
