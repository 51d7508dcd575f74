/*
 * Detail screen for one community. It reads the Community parcel from the intent and shows its
 * picture, name, bio and a formatted info line. It closes at once when the extra is missing, and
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
import ixveria.com.br.meupoema.models.Community
import ixveria.com.br.meupoema.util.UserAgentProvider

/**
 * Shows the community passed under "community" by CommunityPoolActivity.
 */
class CommunityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // getParcelableExtra returns null when the key is absent. Finishing early keeps every
        // later read off a null community.
        val community = intent.getParcelableExtra<Community>("community")
        if (community == null) {
            finish()
            return
        }

        // The default picture shows while the image loads and stays if the load fails.
        GlideApp.with(this).load(UserAgentProvider.toGlideUrl(community.profilePictureUrl))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(findViewById<ImageView>(R.id.community_profile_img))
        findViewById<TextView>(R.id.community_name).text = community.name
        findViewById<TextView>(R.id.community_bio).text = community.bio
        // The format string is filled by position: member count, then topic count, then creation
        // moment. Its placeholders must keep that order and match those types.
        findViewById<TextView>(R.id.community_info).text = getString(R.string.community_info_text,
            community.memberCount, community.topicCount, community.createdAtMoment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the Up arrow enabled in onCreate. It is treated as Back, so the
        // user returns to whatever screen opened this one.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
