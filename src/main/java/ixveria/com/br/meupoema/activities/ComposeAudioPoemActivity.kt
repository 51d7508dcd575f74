/*
 * Lets a logged-in user record a spoken poem of up to 121 seconds, play it back, give it a title
 * and category, and submit it through PoemSubmitter. Sending needs a blue-heart balance of at
 * least 3. Start-up runs in a fixed order: onCreate checks the session, builds both presenters and
 * asks BlueHeartPresenter for the balance. showBlueHeartStatus stores the balance and requests the
 * permissions, and onRequestPermissionsResult picks the starting container. Recording and playback
 * share one temporary file at AUDIO_FILE_PATH, and the flags shouldStartRecording, isRecording and
 * isPlaying track the state that toggleRecording and togglePlayback flip. When the balance is
 * short, a rewarded ad is loaded, and its reward is written back into the session and the
 * presenter.
 */
package ixveria.com.br.meupoema.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.io.IOException
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.BlueHeartStatus
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.poem.ComposePoemPostBody
import ixveria.com.br.meupoema.callbacks.BlueHeartView
import ixveria.com.br.meupoema.callbacks.ProfileSettingsView
import ixveria.com.br.meupoema.feed.BlueHeartPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemSubmitter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.util.AdRequestHelper
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.MediaStorageHelper
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Acts as the single click listener for every button wired in setupViews and as the view for both
 * presenters. SimpleErrorViewListener sends the error view's retry action to onRetryClicked.
 */
class ComposeAudioPoemActivity : AppCompatActivity(), View.OnClickListener, BlueHeartView, ProfileSettingsView,
    SimpleErrorViewListener {
    /**
     * Built in onCreate only after the logged-in check passes, so it stays null when onCreate
     * returns early; onDestroy and the send action reach it with safe calls.
     */
    private var composePresenter: PoemSubmitter? = null
    /**
     * Shown by showProfileEditLoading and dismissed by hideProfileEditLoading; onCreate makes it
     * non-cancelable, so the user cannot dismiss it while a submission is pending.
     */
    private var loadingDialog: ProgressAlertDialog? = null

    /**
     * When true, onBackPressed skips the discard confirmation and leaves directly. It is set after
     * confirming exit, after a permission denial and after a successful send.
     */
    private var exitAllowed = false
    /**
     * Set true by showProfileEditLoading and cleared by showSettingsSaveError, showBioError and
     * showAudioPoemSent; while true, the send action is refused so a pending submission is not
     * repeated.
     */
    private var isSending = false
    /**
     * Written only in onRequestPermissionsResult; until both permissions are granted, the record
     * button returns without doing anything.
     */
    private var hasPermissions = false
    /**
     * True between starting and stopping a take in toggleRecording; the send action is refused
     * while it is set.
     */
    private var isRecording = false
    /**
     * Flipped by togglePlayback and by the callers of stopPlayback; stopPlayback itself never
     * changes it.
     */
    private var isPlaying = false
    /**
     * Absolute path of the temporary take, used as the MediaRecorder output and the MediaPlayer
     * data source; it stays null until the record button or onRequestPermissionsResult resolves
     * it.
     */
    private var recordingPath: String? = null
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Ticks once per second during a take to advance elapsedSeconds; resetRecordingTimer cancels
     * it.
     */
    private var recordTimer: CountDownTimer? = null
    private var elapsedSeconds: Long = 0 // Contador de segundos
    /**
     * progressHandler and progressRunnable are created together in onPrepared and nulled together
     * in stopPlayback; onPrepared starts a new update loop only while both are null.
     */
    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    /**
     * Value sent with the poem until the spinner reports a selection.
     */
    private var category = "Sem categoria"

    /**
     * Non-null only from onAdLoaded until the ad is dismissed; onEarnMoreClicked does nothing
     * while it is null.
     */
    private var rewardedAd: RewardedAd? = null


    /**
     * Loaded in onCreate and dereferenced with !! by the send action, the reward listener and the
     * status callbacks; its blueHeartStatus is rewritten and saved after each status result.
     */
    private var sessionUserData: SessionUser? = null
    private var blueHeartPresenter: BlueHeartPresenter? = null
    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as RECORD_AUDIO and
     * grantResults[1] as WRITE_EXTERNAL_STORAGE.
     */
    private val requiredPermissions = arrayOf<String>(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * True means the next toggleRecording starts a take and false means it stops one;
     * toggleRecording flips it after each call, and onDestroy sets it back to true.
     */
    private var shouldStartRecording = true

    /**
     * Attached to each ad in onAdLoaded. A rewarded ad is shown only once, so on dismissal the
     * reference is dropped and a fresh ad is loaded.
     */
    private val rewardListener: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Descarta o anúncio atual e carrega o próximo anúncio
            rewardedAd = null
            // The loading row stays visible and the earn button stays hidden until the next
            // onAdLoaded swaps them back.
            findViewById<LinearLayout>(R.id.loading_reward_LL).setVisibility(View.VISIBLE)
            findViewById<Button>(R.id.earn_more_blue_hearts_button).setVisibility(View.GONE)

            showRewardAd()
        }

        override fun onAdShowedFullScreenContent() {

        }
    }

    /**
     * The session check must come first, because everything after it dereferences sessionUserData
     * with !! and builds the presenters from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_audio_poem)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        //Only a logged user can compose a poem
        if (!UserSession.getInstance().isLoggedIn(this)) {
            // Returning here leaves the presenters, the dialog and the view listeners unset;
            // onDestroy only touches them through null checks and safe calls.
            LogoutHelper.logout(this)
            return
        }
        sessionUserData = UserSession.getInstance().getLoggedUser(this)

        // Both presenters report back to this activity through the BlueHeartView and
        // ProfileSettingsView callbacks below.
        blueHeartPresenter = BlueHeartPresenter(this, this, sessionUserData!!)
        composePresenter = PoemSubmitter(this, this, sessionUserData!!)

        loadingDialog = ProgressAlertDialog(this)
        loadingDialog!!.setTitle(getString(R.string.sending_info_text))
        loadingDialog!!.setCancelable(false)


        // A stored user with no status gets a default one, saved right away. This gives the amount
        // checks in onOptionsItemSelected, onRequestPermissionsResult and onEarnMoreClicked an
        // object to read.
        if (sessionUserData?.blueHeartStatus == null) {
            sessionUserData?.blueHeartStatus = BlueHeartStatus()
            UserSession.getInstance().saveLoggedUser(sessionUserData, this)
        }

        // setupViews runs before the status load, so the click listeners and the spinner exist
        // when the status callbacks change visibilities.
        setupViews()

        // Exibe o carregamento do anúncio de recompensa
        findViewById<LinearLayout>(R.id.loading_reward_LL).setVisibility(View.VISIBLE)
        // The loading row and the hidden earn button are set up before the load so the earn button
        // cannot be tapped before an ad exists.
        findViewById<Button>(R.id.earn_more_blue_hearts_button).setVisibility(View.GONE)
        // The result arrives through showBlueHeartStatus, which asks for the audio permissions.
        blueHeartPresenter?.loadStatus()
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The recorder and player are released so the microphone and the temporary file are freed. The
     * recorder branch also puts the toggle state and the timer label back to their start values.
     */
    override fun onDestroy() {
        super.onDestroy()
        //Release resources related to audio and media handling
        if (this.recorder != null) {
            recorder!!.release()
            recorder = null
            this.shouldStartRecording = true
            resetRecordingTimer()
        }
        if (player != null) {
            player!!.release()
            player = null
            this.isPlaying = false
        }
        // Remover callbacks do Handler que atualiza a SeekBar
        if (progressHandler != null && progressRunnable != null) {
            // The runnable reposts itself every second and reads player with !!; without this
            // removal it would keep running after player is nulled above.
            progressHandler!!.removeCallbacks(progressRunnable!!)
        }
        // The dialog is destroyed and both presenters are told to stop their calls, so no later
        // callback works against this finished activity.
        loadingDialog?.destroy()
        blueHeartPresenter?.cancelCalls()
        composePresenter?.cancel()
    }

    /**
     * Every clickable view gets this activity as its listener, and onClick dispatches by view id.
     * The spinner's choice is copied into category.
     */
    private fun setupViews() {

        val simpleErrorView = findViewById<SimpleErrorView>(R.id.errorView)
        simpleErrorView.setViewListeners(this)

        val playButton = findViewById<ImageView>(R.id.play_pause_button)
        playButton.setOnClickListener(this)

        val recordButton = findViewById<Button>(R.id.record_button)
        recordButton.setOnClickListener(this)

        val rewriteButton = findViewById<Button>(R.id.rewrite_button)
        rewriteButton.setOnClickListener(this)

        val earnMoreButton = findViewById<Button>(R.id.earn_more_blue_hearts_button)
        earnMoreButton.setOnClickListener(this)

        val blueHeartsInfoButton = findViewById<Button>(R.id.blue_hearts_info_button)
        blueHeartsInfoButton.setOnClickListener(this)

        setupSeekBar()

        // Entries come from R.array.categories; the selected entry's string becomes category,
        // which is sent in ComposePoemPostBody.
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.categories,
            android.R.layout.simple_spinner_dropdown_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.category_picker)
        spinner.setAdapter(adapter)

        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Reads the selection back from the spinner view instead of using pos, so category
                // always holds the displayed text.
                category = findViewById<Spinner>(R.id.category_picker).getSelectedItem()
                    .toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                //no-op
            }
        })

        // Runs during onCreate, before any RewardedAd.load in showRewardAd builds a request.
        AdRequestHelper.applyTestDeviceConfig()
    }

    /**
     * The seek bar works in whole seconds, because the progress runnable divides milliseconds by
     * 1000. A user drag to progress 30 therefore seeks to 30000 ms.
     */
    private fun setupSeekBar() {
        findViewById<SeekBar>(R.id.timeline_seek_bar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    //Apply seekTo only when changed by the user
                    if (player != null && fromUser) {
                        player!!.seekTo(progress * 1000) // Move tocar na posição desejada
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
    }

    /**
     * Loads asynchronously with the unit id from R.string.admob_audio_poem_reward_video_id. On
     * success, the ad is stored, rewardListener is attached and the earn button appears. On
     * failure, a dialog is shown whose OK closes the activity.
     */
    private fun showRewardAd() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            getString(R.string.admob_audio_poem_reward_video_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    // Without an ad there is no way to earn hearts on this screen, so
                    // showNoAdDialog's OK finishes the activity.
                    showNoAdDialog()
                    findViewById<LinearLayout>(R.id.loading_reward_LL).visibility =
                        View.GONE
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    super.onAdLoaded(ad)
                    // Storing the ad is what enables onEarnMoreClicked, and rewardListener
                    // triggers the next load once this ad is dismissed.
                    rewardedAd = ad
                    rewardedAd!!.setFullScreenContentCallback(rewardListener)
                    findViewById<LinearLayout>(R.id.loading_reward_LL).visibility =
                        View.GONE
                    findViewById<Button>(R.id.earn_more_blue_hearts_button).visibility = View.VISIBLE
                }
            }
        )
    }

    /**
     * The positive button deletes the temporary take and sets exitAllowed before calling
     * onBackPressed, so the second pass goes straight to the default back handling. The negative
     * button keeps the user on the screen.
     */
    private fun showExitConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.exiting_from_compose_alert_title))
        builder.setMessage(getString(R.string.exiting_from_audio_compose_alert_title))
        builder.setPositiveButton(
            getString(R.string.Sair),
            DialogInterface.OnClickListener { dialog, which ->
                //deleting temp
                deleteTempRecording()
                this.exitAllowed = true
                onBackPressed()
            })
        builder.setNegativeButton(getString(R.string.Continuar_gravando),
            DialogInterface.OnClickListener { dialog, which -> this.exitAllowed = false })
        builder.create()
        builder.show()
    }

    /**
     * A confirmation is shown only when a temporary take exists in the music directory at
     * AUDIO_FILE_PATH. Otherwise, or once exitAllowed is set, the default back handling runs.
     */
    override fun onBackPressed() {
        if (!this.exitAllowed) {
            if (MediaStorageHelper.hasFileInDir(
                    this,
                    Environment.DIRECTORY_MUSIC,
                    AUDIO_FILE_PATH
                )
            ) {
                this.showExitConfirmation()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Up navigation goes through onBackPressed, so it gets the same discard confirmation as the
     * back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId: Int = item.getItemId()
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (itemId == R.id.action_send) {

            //You need at least 3 blue hearts to publish a poem
            if (this.isRecording || this.isSending || sessionUserData!!.blueHeartStatus.amount < 3) {
                // The send is ignored while recording, while a submission is pending, or with
                // fewer than 3 hearts; a balance of 2 stops here without any message.
                return false
            }
            // The take must exist and be readable before sending; otherwise a toast is shown and
            // the item is not handled.
            if (!MediaStorageHelper.hasReadableFile(
                    this,
                    Environment.DIRECTORY_MUSIC,
                    AUDIO_FILE_PATH
                )
            ) {
                showShortToast(this, getString(R.string.compose_audio_error_when_read_record_temp_file))
                return false
            }

            //Gets input form values
            val poemTitle = findViewById<AppCompatEditText>(R.id.compose_poem_title).text
            // Titles of one character or fewer are rejected: "A" shows the alert, "Ab" passes. The
            // same field's text becomes ComposePoemPostBody's first argument.
            if (poemTitle!!.length <= 1) {
                showShortToast(this, getString(R.string.write_a_large_poem_title_alert))
            } else {
                val editText = findViewById<AppCompatEditText>(R.id.compose_poem_title)
                val poemText = editText.getText().toString()
                val body = ComposePoemPostBody(poemText, category = category)
                // The outcome is not returned here; isSending and the loading dialog change only
                // through the view callbacks further down.
                composePresenter?.submitPoemWithAudio(body)
            }
            // Returns true whether or not the title passed, since the menu item was handled either
            // way.
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_audio_compose, menu)
        return true
    }

    /**
     * Clicks are ignored once the activity is finishing, so no recorder or dialog is started on a
     * screen that is closing.
     */
    override fun onClick(v: View) {
        if (this.isFinishing) return
        when (v.id) {
            R.id.play_pause_button -> this.togglePlayback()
            R.id.record_button -> {
                //Makes sure to have required permissions
                if (!this.hasPermissions) {
                    // If the permission request was denied or has not been answered yet, the
                    // record button does nothing.
                    return
                }

                //Creates audio file directory if it does not exists
                if (MediaStorageHelper.ensureMusicDir(this, AUDIO_RECORD_DIR)) {
                    // The path is resolved again on each record press, after ensureMusicDir
                    // reports success, so the recorder writes to the current location of
                    // AUDIO_FILE_PATH.
                    this.recordingPath = MediaStorageHelper.getFilePathInDir(
                        this,
                        Environment.DIRECTORY_MUSIC,
                        AUDIO_FILE_PATH
                    )

                    // Playback of the old take is stopped before the recorder writes to the same
                    // file. isPlaying is flipped here because stopPlayback leaves it unchanged.
                    if (this.isPlaying) {
                        this.stopPlayback()
                        this.isPlaying = !this.isPlaying
                    }
                    this.toggleRecording()
                } else {
                    showShortToast(this, getString(R.string.compose_audio_error_when_make_record_temp_file))
                    // Leaving goes through onBackPressed, so an existing take still triggers the
                    // discard confirmation.
                    onBackPressed()
                }
            }

            R.id.rewrite_button -> this.showRewriteDialog()
            R.id.earn_more_blue_hearts_button -> this.onEarnMoreClicked()
            R.id.blue_hearts_info_button -> this.showBlueHeartsInfo()
        }
    }

    /**
     * "Yes" runs the same stop-playback-then-toggle sequence as the record button. When no take is
     * running, a new one starts and writes over the file at recordingPath.
     */
    private fun showRewriteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle(getString(R.string.compose_audio_discard_current_recording_dialog_title))
        builder.setMessage(getString(R.string.compose_audio_discard_current_recording_dialog_message))
        builder.setNegativeButton(getString(R.string.nao),null)
        builder.setPositiveButton(getString(R.string.sim), DialogInterface.OnClickListener { dialog, which ->
            if (this.isPlaying) {
                this.stopPlayback()
                this.isPlaying = !this.isPlaying
            }
            this.toggleRecording()
        })
        val dialog = builder.create()
        dialog.show()
    }

    private fun showBlueHeartsInfo() {
        val dialog = MessageDialog.create(this)
        dialog.setTitle(getString(R.string.blue_hearts_label))
        dialog.setMessage(getString(R.string.blue_hearts_info_text))
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * R.string.you_earned_x_blue_hearts_message is formatted with the reward amount.
     */
    private fun showEarnedHearts(earnedValue: Int) {
        val dialog = MessageDialog.create(this)
        dialog.setTitle(getString(R.string.blue_hearts_label))
        dialog.setMessage(getString(R.string.you_earned_x_blue_hearts_message, earnedValue))
        dialog.setCancelable(false)
        dialog.show()

    }

    /**
     * Does nothing until onAdLoaded has stored an ad; the reward callback fires only if the user
     * earns it while viewing.
     */
    private fun onEarnMoreClicked() {
        if (this.rewardedAd != null) {
            this.rewardedAd!!.show(this, object : OnUserEarnedRewardListener {
                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    val earnedValue = rewardItem.amount

                    //Update local values
                    sessionUserData!!.blueHeartStatus.amount = earnedValue
                    // The stored amount is set to the reward amount before saving: with a balance
                    // of 1 and a reward of 5, the saved amount is 5. The same status is then
                    // passed to the presenter.
                    UserSession.getInstance().saveLoggedUser(sessionUserData, this@ComposeAudioPoemActivity)

                    //Update presenter status
                    blueHeartPresenter?.updateStatus(sessionUserData!!.blueHeartStatus)

                    //Show info dialog
                    showEarnedHearts(earnedValue)
                }
            })
        }
    }

    /**
     * Not cancelable, so the only way out is OK, which finishes the activity.
     */
    private fun showNoAdDialog() {
        val dialog = MessageDialog.create(this)
        dialog.setTitle(getString(R.string.blue_hearts_label))
        dialog.setMessage(getString(R.string.no_rewarded_ad_available_message))
        dialog.setCancelable(false)
        dialog.setOkListener(object : MessageDialog.OkListener {
            override fun onOk() {
                finish()
            }
        })

        dialog.show()

    }

    /**
     * Only called from startPlayback, which runs before togglePlayback's own flip. The flip here
     * therefore cancels that one: false becomes true here and false again after togglePlayback,
     * leaving the player shown as stopped.
     */
    private fun showAnalyzeError() {
        //Reseting the state to stopped
        this.isPlaying = !this.isPlaying
        findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_card_play_icon)
        showShortToast(this, getString(R.string.compose_audio_error_when_analize_record))
    }

    /**
     * A new MediaPlayer is created on each start. Playback, the stop icon and the progress loop
     * all begin in onPrepared, which runs once prepare() on recordingPath succeeds.
     */
    private fun startPlayback() {
        player = MediaPlayer()

        // Set audio attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player!!.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        }

        // Define listeners
        player!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_card_stop_icon)
                player!!.start()


                // Iniciar o Runnable para atualizar a SeekBar periodicamente
                if (progressHandler == null && progressRunnable == null) {
                    progressHandler =  Handler(Looper.getMainLooper())

                    progressRunnable = object : Runnable {
                        override fun run() {
                            val timelineSeekBar = findViewById<SeekBar>(R.id.timeline_seek_bar)
                            // Atualiza a SeekBar com a posição atual da reprodução
                            timelineSeekBar.max = player!!.duration / 1000
                            timelineSeekBar.progress = player!!.currentPosition / 1000
                            // Atualiza o TextView com a posição atual da reprodução
                            val tempoFormatado = AppUtils.formatDuration(player!!.currentPosition.toLong())
                            val timePreviewText = findViewById<TextView>(R.id.time_preview_text)
                            timePreviewText.text = tempoFormatado

                            // Continua atualizando a SeekBar a cada segundo
                            progressHandler!!.postDelayed(this, 1000)
                        }
                    }
                    // Inicia a atualização da SeekBar e do tempo
                    progressHandler!!.post(progressRunnable!!)
                }
            }
        })

        // Only the flag and the icon are reset here. The player is not released, and the seek bar
        // loop keeps running at the final position.
        player!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                this@ComposeAudioPoemActivity.isPlaying = false
                findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_card_play_icon)
            }
        })

        // A missing or unreadable file, a bad path, denied access or a wrong player state all end
        // in showAnalyzeError instead of crashing.
        try {
            player!!.setDataSource(recordingPath)
            player!!.prepare()
        } catch (e: IOException) {
            this.showAnalyzeError()
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            this.showAnalyzeError()
            e.printStackTrace()
        } catch (e: SecurityException) {
            this.showAnalyzeError()
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            this.showAnalyzeError()
            e.printStackTrace()
        }
    }

    /**
     * The title and category are locked while a take runs and unlocked in stopRecording. The
     * recorder is configured in the order MediaRecorder requires: source before format, format
     * before encoder, then the settings and output file before prepare and start.
     */
    private fun startRecording() {
        val editText = findViewById<AppCompatEditText>(R.id.compose_poem_title)
        editText.setEnabled(false)
        val spinner = findViewById<Spinner>(R.id.category_picker)
        spinner.setEnabled(false)
        findViewById<LinearLayout>(R.id.record_preview_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.recording_container).visibility = View.VISIBLE
        recorder = MediaRecorder()
        // 121000 ms equals 121 s, the same length recordTimer uses below.
        recorder!!.setMaxDuration(121000)
        recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
        // The take is encoded at 128000 bits per second, sampled at 44100 Hz, into an MPEG-4
        // container.
        recorder!!.setAudioEncodingBitRate(128000)
        recorder!!.setAudioSamplingRate(44100)
        recorder!!.setOutputFile(recordingPath)

        // Adiciona o OnInfoListener ao MediaRecorder
        recorder!!.setOnInfoListener(object : MediaRecorder.OnInfoListener {
            override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    toggleRecording()
                    resetRecordingTimer()
                }
            }
        })
        try {
            recorder!!.prepare()
            recorder!!.start()

            // Define um CountDownTimer padrão (2 minutos, com intervalo de 1 segundo)
            recordTimer = object : CountDownTimer(121000, 1000) {
                @SuppressLint("DefaultLocale")
                override fun onTick(millisUntilFinished: Long) {
                    elapsedSeconds++

                    // Convertendo segundos para minutos e segundos
                    val minutes = elapsedSeconds.toInt() / 60
                    // elapsedSeconds 75 gives minutes 75 / 60 = 1 and seconds 75 % 60 = 15, so the
                    // label reads 01:15 / 02:00.
                    val seconds = (elapsedSeconds % 60).toInt()
                findViewById<TextView>(R.id.record_preview_text).text = String.format("%02d:%02d / 02:00", minutes, seconds)
                }

                override fun onFinish() {
                }
            }
            recordTimer!!.start() // Iniciar o timer
        } catch (e: IOException) {
            showShortToast(this, getString(R.string.compose_audio_error_when_prepare_record))
        }
    }

    /**
     * Stops the progress loop, releases the player and resets the icon, seek bar and time label.
     * isPlaying is left to the caller.
     */
    @SuppressLint("SetTextI18n")
    private fun stopPlayback() {

        // Parar e remover callbacks do Handler e Runnable
        if (this.progressRunnable != null && progressHandler != null) {
            progressHandler!!.removeCallbacks(progressRunnable!!)
            // Nulling both fields lets the guard in onPrepared start a fresh loop on the next
            // playback.
            this.progressHandler = null
            this.progressRunnable = null
        }
        if (player != null) {
            player!!.release()
            player = null
        }

        // Reset
        findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_card_play_icon)
        val timelineSeekBar = findViewById<SeekBar>(R.id.timeline_seek_bar)
        timelineSeekBar.setProgress(0)
        val timePreviewText = findViewById<TextView>(R.id.time_preview_text)
        timePreviewText.text = "00:00"
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no audio data was received, for example
     * right after start. The catch shows a toast, and the finally still releases the recorder.
     */
    private fun stopRecording() {
        try {
            recorder!!.stop()
            recorder!!.release()
            recorder = null

            // reset main interface
            findViewById<LinearLayout>(R.id.recording_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.record_preview_container).visibility = View.VISIBLE
            findViewById<AppCompatEditText>(R.id.compose_poem_title).setEnabled(true)
            findViewById<Spinner>(R.id.category_picker).setEnabled(true)
        } catch (e: Exception) {
            showShortToast(this, getString(R.string.compose_audio_error_when_stop_record))
            e.printStackTrace()
        } finally {
            if (this.recorder != null) {
                recorder!!.release()
                recorder = null
            }
        }
        // Runs after both success and failure, so the counter and label always return to 00:00.
        this.resetRecordingTimer()
    }

    /**
     * The label is chosen from the value before the flip: starting a take shows R.string.parar,
     * and stopping it shows R.string.gravar.
     */
    private fun toggleRecording() {
        if (this.shouldStartRecording) {
            this.isRecording = true
            this.startRecording()
        } else {
            this.isRecording = false
            this.stopRecording()
        }

        val btRecord = findViewById<Button>(R.id.record_button)
        btRecord.text = getString(if (this.shouldStartRecording) R.string.parar else R.string.gravar)
        this.shouldStartRecording = !this.shouldStartRecording
    }

    /**
     * isPlaying is flipped after either branch, including a failed start; showAnalyzeError's extra
     * flip keeps that failed case at false.
     */
    private fun togglePlayback() {
        if (!this.isPlaying) {
            this.startPlayback()
        } else {
            this.stopPlayback()
            findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_card_play_icon)
        }
        this.isPlaying = !this.isPlaying
    }

    /**
     * grantResults[0] and [1] follow the order of requiredPermissions, and both must be granted
     * for hasPermissions to become true.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_AUDIO_PERMISSION_CODE) {
            this.hasPermissions = (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                    (grantResults[1] == PackageManager.PERMISSION_GRANTED)
        }
        // On denial, both OK and cancel leave through onBackPressed. exitAllowed is set right
        // after showing the dialog, so that exit skips the discard confirmation.
        if (!this.hasPermissions) {
            val dialog = MessageDialog.create(this)
            dialog.setTitle(getString(R.string.missing_permissions_title))
            dialog.setMessage(getString(R.string.missing_permissions_write_message))
            dialog.setOkListener(object : MessageDialog.OkListener {
                override fun onOk() {
                    this@ComposeAudioPoemActivity.onBackPressed()
                }
            })
            dialog.setCancelListener(object : MessageDialog.CancelListener {
                override fun onCancel() {
                    this@ComposeAudioPoemActivity.onBackPressed()
                }
            })
            dialog.show()
            this.exitAllowed = true
        } else {
            // With the permissions granted, one of three cases is chosen. Fewer than 3 hearts
            // shows the insufficient layout. An existing take shows its preview. Otherwise the
            // recording container is shown.
            if (this.sessionUserData!!.blueHeartStatus.amount < 3) { //You need at least 3 blue hearts to publish a poem
                findViewById<LinearLayout>(R.id.recording_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.record_preview_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility = View.VISIBLE
            } else {
                if (MediaStorageHelper.hasFileInDir(
                        this,
                        Environment.DIRECTORY_MUSIC,
                        AUDIO_FILE_PATH
                    )
                ) {
                    // Setting the path here lets the play button load the existing take before any
                    // new recording is made.
                    this.recordingPath = MediaStorageHelper.getFilePathInDir(
                        this,
                        Environment.DIRECTORY_MUSIC,
                        AUDIO_FILE_PATH
                    )
                    findViewById<LinearLayout>(R.id.recording_container).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =
                        View.GONE
                    findViewById<LinearLayout>(R.id.record_preview_container).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.record_preview_container).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =
                        View.GONE
                    findViewById<LinearLayout>(R.id.recording_container).visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Status returned by the initial load. It refreshes the UI, persists it and then asks for the
     * audio permissions, whose result chooses the starting container.
     */
    override fun showBlueHeartStatus(status: BlueHeartStatus?) {
        // A null status closes the screen, because every later amount check dereferences the
        // stored status.
        if (status == null) {
            showShortToast(this, "Erro ao recuperar Blue Hearts. Blue Heart não pode ser nulo.")
            finish()
            return
        }

        // Amount 2 takes this branch, which hides the main content and loads the rewarded ad that
        // reveals the earn button; amount 3 shows the recording container.
        if (status!!.amount < 3) { //You need at least 3 blue hearts to publish a poem
            findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.GONE
            findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.VISIBLE
            // Carrega o anúncio que mostra o botão de ganhar mais Blue Hearts
            showRewardAd()

            showShortToast(this, getString(R.string.insuficient_blue_hearts_toast));
        } else {
            findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.GONE
            findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.VISIBLE
            findViewById<LinearLayout>(R.id.recording_container).visibility =  View.VISIBLE

        }
        findViewById<SimpleErrorView>(R.id.errorView).hide()

        // The status is saved in both branches before the permission request, so
        // onRequestPermissionsResult compares against the fresh amount.
        this.sessionUserData!!.setBlueHeartStatus(status)
        UserSession.getInstance().saveLoggedUser(this.sessionUserData, this)
        ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_AUDIO_PERMISSION_CODE)
    }

    /**
     * Clearing isSending lets the user press send again after the error.
     */
    override fun showSettingsSaveError(message: String) {
        this.isSending = false
        showShortToast(this, message)
    }

    override fun hideProfileEditLoading() {
        this.loadingDialog!!.dismiss()
    }

    override fun showPoemSent(message: String) {
        //no-op
    }

    override fun showProfileEditMessage(message: String) {
        //no-op
    }

    /**
     * exitAllowed is set and the take is deleted before navigating and finishing, so the closing
     * activity shows no confirmation and leaves no temporary file.
     */
    override fun showAudioPoemSent(message: String) {
        this.isSending = false
        exitAllowed = true

        //deleting temp
        deleteTempRecording()
        Navigator.openPoemPublishedSuccess(this)

        finish()
    }

    override fun showPoemUpdated(message: String) {
        //no-op
    }

    override fun onErrorViewShown() {
        //no-op
    }

    override fun showAvatarError(message: String) {
        //no-op
    }

    override fun showBioError(message: String) {
        this.isSending = false
        showShortToast(this,message)
    }

    override fun showProfileEditLoading() {
        this.isSending = true
        this.loadingDialog!!.show()
    }

    override fun onErrorViewHidden() {
        //no-op
    }

    override fun showProfileEditWarning(message: String) {
        //no-op
    }

    override fun showUsernameError(message: String) {
        //no-op
    }

    override fun showBlueHeartLoading() {
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility =  View.VISIBLE
    }

    override fun hideBlueHeartLoading() {
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility =  View.GONE
    }

    /**
     * The content layouts are hidden so only the error view and its retry remain. A null message
     * is shown as the text "null", because Kotlin's toString on null returns that.
     */
    override fun showBlueHeartUpdateError(message: String?) {
        findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.GONE
        findViewById<SimpleErrorView>(R.id.errorView).setLabel(message.toString());
        findViewById<SimpleErrorView>(R.id.errorView).show()
    }

    override fun showBlueHeartError(message: String?) {
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.recording_container).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.GONE
        findViewById<SimpleErrorView>(R.id.errorView).setLabel(message.toString());
        findViewById<SimpleErrorView>(R.id.errorView).show()
    }

    override fun showBlueHeartMessage(message: String?) {
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.recording_container).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.GONE
        findViewById<SimpleErrorView>(R.id.errorView).setLabel(message.toString());
        findViewById<SimpleErrorView>(R.id.errorView).show()
    }

    /**
     * When updating is 0, the initial status is reloaded, which again requests the permissions
     * through showBlueHeartStatus. Otherwise the update is retried with the locally stored status.
     */
    override fun onRetryClicked() {
        if (this.blueHeartPresenter != null && blueHeartPresenter!!.updating == 0) {
            blueHeartPresenter!!.loadStatus()
        } else if (this.blueHeartPresenter != null) {
            blueHeartPresenter!!.updateStatus(this.sessionUserData!!.getBlueHeartStatus())
        }
    }

    override fun showBlueHeartLoadError(message: String?) {
        findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.GONE
        findViewById<SimpleErrorView>(R.id.errorView).setLabel(message.toString());
        findViewById<SimpleErrorView>(R.id.errorView).show()
    }

    /**
     * Status returned after an update. It does not request permissions, unlike showBlueHeartStatus.
     */
    override fun updateBlueHeartStatus(blueHeartStatus: BlueHeartStatus?) {
        if (blueHeartStatus == null) {
            showShortToast(this, "Erro ao recuperar Blue Hearts. Blue Heart não pode ser nulo.")
            finish()
            return
        }

        // Unlike showBlueHeartStatus, the loader is hidden here directly.
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility = View.GONE

        // Below 3 hearts, both the main content and the recording container are hidden; for
        // example, after a reward of 2 the insufficient layout stays visible.
        if (blueHeartStatus!!.amount < 3) {
            findViewById<LinearLayout>(R.id.main_content_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recording_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.VISIBLE
            showShortToast(this, getString(R.string.insuficient_blue_hearts_toast));
        } else {
            findViewById<LinearLayout>(R.id.no_suficient_blue_heart_layout).visibility =  View.GONE
            findViewById<LinearLayout>(R.id.main_content_layout).visibility =  View.VISIBLE
            findViewById<LinearLayout>(R.id.recording_container).visibility =  View.VISIBLE
        }
        findViewById<SimpleErrorView>(R.id.errorView).hide()

        // Saved so that the send check and onRetryClicked read the updated amount.
        this.sessionUserData!!.setBlueHeartStatus(blueHeartStatus)
        UserSession.getInstance().saveLoggedUser(this.sessionUserData, this)
    }

    /**
     * Cancelling stops further ticks; the counter goes back to 0 so the next take counts from
     * 00:00.
     */
    @SuppressLint("SetTextI18n")
    private fun resetRecordingTimer() {
        if (this.recordTimer != null) {
            this.recordTimer!!.cancel()
        }
        elapsedSeconds = 0
        findViewById<TextView>(R.id.record_preview_text).text = "00:00 / 02:00"
    }

    /**
     * A null result means there is nothing to delete. A failed delete only shows a toast, and the
     * callers go on to exit or finish.
     */
    private fun deleteTempRecording() {
        val tempFile = MediaStorageHelper.findMusicDir(this, AUDIO_FILE_PATH)
        if (tempFile != null) {
            if (!tempFile.delete()) {
                showShortToast(this, getString(R.string.compose_audio_error_when_delete_record_temp_file))
            }
        }
    }

    companion object {
        /**
         * AUDIO_FILE_PATH is built from AUDIO_RECORD_DIR, so the take sits inside the directory
         * that ensureMusicDir prepares before recording.
         */
        private const val AUDIO_RECORD_DIR: String = "/MeuPoema/RecordedAudio"

        private const val AUDIO_FILE_PATH: String = AUDIO_RECORD_DIR + "/TempRecordedPoem.m4a"

        /**
         * Only needs to match the check in onRequestPermissionsResult; results with any other code
         * leave hasPermissions unchanged.
         */
        private const val REQUEST_AUDIO_PERMISSION_CODE: Int = 200
    }
}
