/*
 * Shows one poem opened from a notification. The poem and the sender's user data arrive as intent
 * extras, the poem is reloaded by id through PoemLoadController, and the loaded poem is then drawn
 * on a card with the sender's picture and nickname. The activity is the controller's
 * PoemDetailView, so its callbacks switch the loading progress bar, the error view and the card on
 * and off. Error callbacks hide the card and offer a retry that reloads the same id, and a
 * successful load makes the card visible again.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.hdodenhof.circleimageview.CircleImageView
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.feed.interaction.PoemLoadController
import ixveria.com.br.meupoema.callbacks.PoemDetailView
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.util.GravityMapper
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.UserAgentProvider
import ixveria.com.br.meupoema.util.setVisibleOrInvisible

class ViewPoemActivity : AppCompatActivity(), PoemDetailView, SimpleErrorViewListener {

    /**
     * Stays null when onCreate logs out early, which is why every use checks it first.
     */
    private var poemPresenter: PoemLoadController? = null

    private var sessionUserData: SessionUser? = null

    /**
     * Set first from the "poemObject" extra, then replaced by each poem passed to showPoemDetail;
     * its id is what a retry reloads.
     */
    private var poem: Poem? = null

    /**
     * Comes only from the intent and no load replaces it, so the card shows the notification
     * sender.
     */
    private var senderUserData: SessionUser? = null

    override fun onErrorViewHidden() {

    }

    override fun showPoemDetail(poem: Poem) {

        // Stored before bindPoem runs, because bindPoem reads the field rather than the parameter.
        this.poem = poem

        val simpleErrorLayout = findViewById<SimpleErrorView>(ViewIds.simple_error_view)

        simpleErrorLayout.hide()

        bindPoem()

    }

    // Retry button of the error view reloads the poem
    override fun onRetryClicked() {

        // The retry listener is registered only after poem is read from the extras, so poem is
        // already set when a retry happens.
        if (null != poemPresenter) {
            poemPresenter!!.loadPoem(1, poem!!.id)
        }

    }

    /**
     * Turns the loading progress bar on; hidePoemDetailLoading turns it off again.
     */
    override fun showPoemCount(total_count: Int) {

        val poemProgress = findViewById<ProgressBar>(ViewIds.progressBar)
        setVisibleOrInvisible(poemProgress, true)

    }

    override fun showPoemDetailError(message: String) {

        val simpleError = findViewById<SimpleErrorView>(ViewIds.simple_error_view)
        simpleError.setLabel(message)
        simpleError.show()

        // INVISIBLE keeps the card's layout space, and bindPoem sets it back to VISIBLE after a
        // successful load.
        findViewById<View>(ViewIds.scrollView).visibility = View.INVISIBLE

    }

    override fun showPoemDetailMessage(message: String) {

        // Same display as showPoemDetailError: the message goes into the error view and the card
        // is hidden.
        val simpleError = findViewById<SimpleErrorView>(ViewIds.simple_error_view)
        simpleError.setLabel(message)
        simpleError.show()

        findViewById<View>(ViewIds.scrollView).visibility = View.INVISIBLE

    }

    override fun hidePoemDetailLoading() {

        val poemsProgress = findViewById<ProgressBar>(ViewIds.progressBar)
        setVisibleOrInvisible(poemsProgress, false)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        if (item.itemId == android.R.id.home) {
            // The up arrow acts like Back, and the result of super is still returned.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        // poemPresenter is still null when onCreate returned at the login check.
        if (null != poemPresenter) {
            poemPresenter!!.detach()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_poem)

        if (null != supportActionBar) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // A logged-out user leaves before any presenter is built, and the sessionUserData!! below
        // relies on this check.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        this.sessionUserData = UserSession.getInstance().getLoggedUser(this)

        poemPresenter = PoemLoadController(this, this, this.sessionUserData!!)

        val bundle = intent.extras

        if (null != bundle) {

            // Both extras are required; if either one is missing, or there are no extras at all,
            // the activity finishes without loading.
            if (bundle.containsKey("poemObject") && bundle.containsKey("notificationSenderUserData")) {

                this.poem = bundle.get("poemObject") as Poem

                this.senderUserData = bundle.get("notificationSenderUserData") as SessionUser

                val simpleErrorLayout = this.findViewById<SimpleErrorView>(ViewIds.simple_error_view)
                // The label and listener are set before the first load, so a failed first load can
                // already offer a retry.
                simpleErrorLayout.setButtonLabel(getString(R.string.try_again_label))
                simpleErrorLayout.setViewListeners(this)

                if (null != poemPresenter) {
                    poemPresenter!!.loadPoem(1, this.poem!!.id)
                }

            } else {

                finish()

            }

        } else {

            finish()

        }

    }

    /**
     * Fills the card from poem and senderUserData. Runs only from showPoemDetail, so poem is
     * non-null here.
     */
    private fun bindPoem() {

        val titleView = findViewById<TextView>(ViewIds.card_poem_title)
        // Title and body both take the user's preferred font size from AppPreferences.
        titleView.textSize = AppPreferences.instance.getTextFontSize(this).toFloat()
        val textView = findViewById<TextView>(ViewIds.card_poem_text)
        textView.textSize = AppPreferences.instance.getTextFontSize(this).toFloat()

        val reqManager = GlideApp.with(this)

        // The picture is requested at a fixed thumbnail size, and the default profile drawable
        // shows while it loads and also if loading fails.
        val requestPicture = reqManager.load(UserAgentProvider.toGlideUrl(this.senderUserData?.profilePicture))
                .override(resources.getInteger(R.integer.default_card_profile_pic_thumb_size)).placeholder(R.drawable.default_profile_picture).error(R.drawable.default_profile_picture)

        val profileImageView = this.findViewById<CircleImageView>(ViewIds.profile_picture_view)

        requestPicture.into(profileImageView)

        // Both the picture and the nickname open the sender's profile.
        this.findViewById<View>(ViewIds.profile_picture_view).setOnClickListener { Navigator.openProfile(this@ViewPoemActivity, this@ViewPoemActivity.senderUserData!!.id, true) }

        this.findViewById<View>(ViewIds.fulano_user_name).setOnClickListener { Navigator.openProfile(this@ViewPoemActivity, this@ViewPoemActivity.senderUserData!!.id, true) }

        val tvNickName = this.findViewById<TextView>(ViewIds.fulano_user_name)

        tvNickName.text = this.senderUserData!!.nickname

        titleView.text = poem!!.title

        textView.text = poem!!.text

        // Title and body share one gravity, which is derived from the poem's alignment value.
        val alignment = GravityMapper.toGravity(this.poem!!.poemAlignment)

        titleView.gravity = alignment
        textView.gravity = alignment

        // A poem with an audio URL swaps its text for a play button that opens the audio player;
        // otherwise the text shows and the player is hidden.
        if (this.poem!!.audioUrl != null) {
            val playerLayout = findViewById<RelativeLayout>(ViewIds.audio_container)
            textView.visibility = View.GONE
            playerLayout.visibility = View.VISIBLE

            val playerButton = findViewById<ImageView>(ViewIds.play_button)

            playerButton.setOnClickListener { Navigator.openAudioPoem(this@ViewPoemActivity, this@ViewPoemActivity.poem!!, -1) }

        } else {

            val playerLayout = findViewById<RelativeLayout>(ViewIds.audio_container)

            textView.visibility = View.VISIBLE
            playerLayout.visibility = View.GONE

        }

        // Undoes the INVISIBLE set by the error callbacks.
        findViewById<View>(ViewIds.scrollView).visibility = View.VISIBLE

    }

}
