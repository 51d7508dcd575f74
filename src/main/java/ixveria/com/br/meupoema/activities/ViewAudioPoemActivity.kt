/*
 * Shows one audio poem with its comments: the poem comes in as a parcelable intent extra, the
 * header is filled from it, and the screen then asks presenters to check session and network. The
 * audio check starts in showLoadingDialog, and onAudioPoemAvailable builds the MediaPlayer, wires
 * the seek bar and loads the first comment page. Most methods are overrides of the presenters'
 * view and listener interfaces, so they act as entry points rather than being called from inside
 * this class. Playback goes through togglePlayback, which is reached from the play button and the
 * player's prepared and completion listeners, and which shares the mediaPlayer, handler and
 * runnable fields with releasePlayer. The comments list is given to CommentAdapter and also
 * changed directly here, while two position fields carry list indexes over to onActivityResult.
 * While the screen is paused but not finishing, a notification with a fixed id links back here;
 * onResume and onDestroy cancel it.
 */
package ixveria.com.br.meupoema.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.IOException

import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.CommentAdapter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.firebase_implementation.NotificationHelper
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.listeners.CommentActionListener
import ixveria.com.br.meupoema.listeners.DebouncedClickListener
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.models.comment.DeleteCommentResponse
import ixveria.com.br.meupoema.feed.LogoutPresenter
import ixveria.com.br.meupoema.feed.PermissionPresenter
import ixveria.com.br.meupoema.feed.interaction.AudioPoemChecker
import ixveria.com.br.meupoema.comment.presenter.CommentPresenter
import ixveria.com.br.meupoema.callbacks.CommentListView
import ixveria.com.br.meupoema.callbacks.LoadingView
import ixveria.com.br.meupoema.callbacks.NotifyView
import ixveria.com.br.meupoema.callbacks.StatusView
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.util.UserAgentProvider
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.NetworkChecker
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

class ViewAudioPoemActivity : AppCompatActivity(), CommentListView, NotifyView,
    LoadingView, StatusView, CommentActionListener, SimpleErrorViewListener {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * handler and runnable are set and cleared together: the progress loop is created only when
     * both are null, and pausing or releasing removes the callback and nulls both.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    private var user: SessionUser? = null
    private var notificationHelper: NotificationHelper? = null
    private var logoutPresenter: LogoutPresenter? = null
    private var permissionPresenter: PermissionPresenter? = null
    private var audioPoemCheckerPresenter: AudioPoemChecker? = null

    private var commentPresenter: CommentPresenter? = null
    /**
     * List index of the comment whose replies were opened; onActivityResult reads it for request
     * code 1 to update that comment's reply count.
     */
    private var repliedCommentPosition: Int = 0
    private var adapter: CommentAdapter? = null
    private var poem: Poem? = null
    private val TAG = "ViewAudioPoemActivity"
    /**
     * List index of the comment sent to the edit screen; onActivityResult writes the edited
     * comment back at this index for request code 166.
     */
    private var editedCommentPosition: Int = -1
    /**
     * The same list instance is passed to CommentAdapter, and onCommentDeleted and
     * onActivityResult change it directly. It is typed Any? and onActivityResult casts elements
     * back to Comment.
     */
    private val comments = ArrayList<Any?>()

    /**
     * Each view is looked up on first access and cached after that.
     */
    private val audio_loading_progress_baar by lazy { findViewById<View>(R.id.audio_loading_progress_baar) }
    private val bottom_input_icd by lazy { findViewById<View>(R.id.bottom_input_icd) }
    private val card_category_text by lazy { findViewById<TextView>(R.id.card_category_text) }
    private val card_poem_date by lazy { findViewById<TextView>(R.id.card_poem_date) }
    private val card_profile_img by lazy { findViewById<ImageView>(R.id.card_profile_img) }
    private val card_user_name by lazy { findViewById<TextView>(R.id.card_user_name) }
    private val centered_progress_bar by lazy { findViewById<View>(R.id.centered_progress_bar) }
    private val delete_progress_bar_mask by lazy { findViewById<View>(R.id.delete_progress_bar_mask) }
    private val edit_text_comment by lazy { findViewById<EditText>(R.id.edit_text_comment) }
    private val no_result_text_view by lazy { findViewById<TextView>(R.id.no_result_text_view) }
    private val play_pause_button by lazy { findViewById<ImageView>(R.id.play_pause_button) }
    private val recycler_view by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val send_button by lazy { findViewById<View>(R.id.send_button) }
    private val simple_error_view by lazy { findViewById<SimpleErrorView>(R.id.simple_error_view) }
    private val time_preview_text by lazy { findViewById<TextView>(R.id.time_preview_text) }
    private val timeline_seek_bar by lazy { findViewById<SeekBar>(R.id.timeline_seek_bar) }
    private val view_comments_swipe_to_refresh_layout by lazy { findViewById<SwipeRefreshLayout>(R.id.view_comments_swipe_to_refresh_layout) }

    /**
     * Records the position before navigating so the edited comment can later replace the right
     * element.
     */
    override fun onCommentEditClicked(commentObject: Comment, position: Int) {
        editedCommentPosition = position
        Navigator.openEditComment(this, commentObject)
    }

    override fun onReplyDeleteClicked(replyObject: CommentReply) {}

    override fun onReplyEditClicked(replyObject: CommentReply, position: Int) {
    }

    /**
     * Locks the input and send button while a comment is in flight; hideCommentSending unlocks
     * both.
     */
    override fun showCommentSending() {
        edit_text_comment.isEnabled = false
        send_button.isEnabled = false
    }

    override fun showCommentsRetry() {
        showShortToast(this, getString(R.string.ops_something_wrong_try_again_later))
    }

    override fun showCommentDeleting() {
        delete_progress_bar_mask.visibility = View.VISIBLE
    }

    /**
     * The comment is removed by equality, and the whole list is redrawn. When the last comment
     * goes, the empty-state text comes back.
     */
    override fun onCommentDeleted(comment: Comment, deleteCommentResponse: DeleteCommentResponse) {
        comments.remove(comment)
        adapter?.notifyDataSetChanged()
        if (comments.size <= 0) {
            no_result_text_view.visibility = View.VISIBLE
        }

        showShortToast(this, deleteCommentResponse.message!!)
    }

    /**
     * Despite the name, this shows the no-connection alert and closes the screen.
     */
    override fun hideLoadingDialog() {
        showLongToast(this, getString(R.string.audio_poem_no_conection_alert))
        finish()
    }

    override fun showCommentTextError(message: String) {
        showShortToast(this, message)
    }

    /**
     * A loading row is added first. The insert notification and the next-page request are posted
     * so they run after the current scroll callback has returned.
     */
    override fun onCommentsEndReached(recyclerView: RecyclerView) {
        adapter?.addLoadingItem()
        // Delay the initial load.
        recyclerView.post {
            adapter?.notifyItemInserted(comments.size)
            commentPresenter?.loadMoreComments(poem!!.id)
        }
    }

    /**
     * A status message closes the screen after the toast, as showStatusError does.
     */
    override fun showStatusMessage(message: String) {
        showShortToast(this, message)
        finish()
    }

    override fun showCommentLoadError(message: String) {
        simple_error_view.setLabel(message)
        simple_error_view.show()
    }

    /**
     * Reverses onErrorViewShown: refresh and the comment input come back once the error view is
     * hidden.
     */
    override fun onErrorViewHidden() {
        view_comments_swipe_to_refresh_layout.isEnabled = true
        bottom_input_icd.visibility = View.VISIBLE
    }

    override fun hideStatusLoading() {

    }

    override fun onCommentDeleteFailed() {
        delete_progress_bar_mask.visibility = View.GONE
    }

    override fun hideCommentDeleting() {
        delete_progress_bar_mask.visibility = View.GONE
    }

    /**
     * The centered spinner shows for every page value except 2, which is the value the swipe
     * refresh passes. For example, page 1 from onAudioPoemAvailable shows it, and a pull to
     * refresh keeps it hidden because the swipe layout draws its own spinner.
     */
    override fun onPageLoaded(page: Int) {
        no_result_text_view.visibility = View.INVISIBLE
        centered_progress_bar.visibility =
            if (page != 2) View.VISIBLE else View.INVISIBLE
    }

    override fun hideCommentSending() {
        edit_text_comment.isEnabled = true
        send_button.isEnabled = true
    }

    /**
     * Drops the loading row added in onCommentsEndReached before showing the warning.
     */
    override fun showCommentWarning(message: String) {
        adapter!!.removeLoadingItem()
        showLongToast(this, message)
    }

    /**
     * Reached after validateComment in the send button listener accepts the trimmed text; this
     * then sends it for the current poem.
     */
    override fun onCommentTextValid(text: String) {
        commentPresenter?.sendComment(poem!!, text)
    }

    /**
     * Retrying always reloads from page 1.
     */
    override fun onRetryClicked() {
        commentPresenter?.loadComments(poem!!.id, 1)
    }

    /**
     * Fills the poem header and wires the input listeners. The play button stays hidden and the
     * seek bar disabled until togglePlayback takes its start branch.
     */
    private fun loadViews() {
        // The avatar is fetched through a URL wrapper from UserAgentProvider, resized to the
        // configured thumbnail size, with the default picture used both while loading and on
        // error.
        GlideApp.with(this)
            .load(UserAgentProvider.toGlideUrl(poem?.ownerData?.profilePicture))
            .override(resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(card_profile_img)
        // Shows the author as "name ( nickname )", for example "Ana ( aninha )".
        card_user_name.text =
            String.format("%s ( %s )", poem?.ownerData?.name, poem?.ownerData?.nickname)
        card_poem_date.text = poem?.timeMoment
        card_category_text.text = poem?.categoryLabel
        play_pause_button.visibility = View.INVISIBLE
        timeline_seek_bar.isEnabled = false

        // Pull to refresh reloads with page value 2, which makes onPageLoaded keep the centered
        // spinner hidden.
        view_comments_swipe_to_refresh_layout.setOnRefreshListener {
            commentPresenter?.loadComments(
                poem?.id!!,
                2
            )
        }

        edit_text_comment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Runs CommentTextHandler.parseSpan over the whole editable after every change,
            // passing the editable itself along with its text.
            override fun afterTextChanged(s: Editable) {
                val content = s.toString()
                CommentTextHandler.parseSpan(this@ViewAudioPoemActivity, content, s)
            }
        })

        // Debounced so rapid taps do not toggle playback several times in a row.
        play_pause_button.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                togglePlayback()
            }
        })

        send_button.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                // trim with it <= ' ' strips leading and trailing spaces and control characters
                // before validation.
                val commentContent = edit_text_comment.text.toString().trim { it <= ' ' }
                commentPresenter?.validateComment(commentContent)
            }

        })

        simple_error_view.setViewListeners(this)
    }

    /**
     * Order matters: the poem must be read first, because the title, recycler view, header and
     * later presenter calls all read the poem field. If the extra is bad, the screen closes.
     */
    private fun setupScreen() {
        if (readPoemFromIntent(intent)) {
            title = poem?.title
            setupRecyclerView()
            loadViews()
            logoutPresenter?.checkSession()
            permissionPresenter?.checkNetwork()

        } else {
            finish()
        }
    }

    /**
     * Returns true only when a poem is available after reading the extras. A missing bundle, a
     * missing "poemObject" key and a null parcel each show their own toast and return false. If a
     * poem is already loaded and the new one has a different id, the activity is recreated.
     * Otherwise the existing poem is kept, and a first call stores the recovered one.
     */
    private fun readPoemFromIntent(intent: Intent?): Boolean {
        val extras = intent?.extras
        if (extras != null) {
            if (extras.containsKey("poemObject")) {
                val recoveredPoem = extras.getParcelable<Poem>("poemObject")

                if (recoveredPoem != null) {
                    if (poem != null) {
                        if (poem!!.id != recoveredPoem.id) {
                            // recreate restarts the activity with the current intent, which
                            // onNewIntent has already replaced, so the new poem is read on the
                            // next onCreate.
                            recreate()
                            Log.w(TAG, "ViewAudioPoemActivity recreated from new extras.")
                        }
                    } else {
                        poem = recoveredPoem
                    }

                    if (poem != null) {
                        return true
                    } else {
                        showShortToast(this, getString(R.string.audio_poem_recover_error_alert))
                        return false
                    }
                } else {
                    showShortToast(this, getString(R.string.audio_poem_recover_error_alert))
                    return false
                }
            } else {
                showShortToast(this, getString(R.string.audio_poem_was_not_found_alert))
                return false
            }
        } else {
            showShortToast(this, getString(R.string.audio_poem_package_parse_error_alert))
            return false
        }
    }

    /**
     * The bar works in whole seconds and the player in milliseconds. Dragging to 75 seeks to 75000
     * ms. Progress set by code has fromUser false, so the update loop in togglePlayback does not
     * trigger a seek.
     */
    private fun setupSeekBar() {
        timeline_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer?.seekTo(progress * 1000)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun showNotifyMessage(message: String) {
        showShortToast(this, message)
    }

    override fun showNotifyError(message: String) {
        showShortToast(this, message)
    }

    /**
     * 230218 is the same id used when posting the playback notification, so this removes exactly
     * that notification.
     */
    private fun cancelPlaybackNotification() {
        if (notificationHelper != null) {
            val manager = notificationHelper!!.getNotificationManager()
            manager?.cancel(230218)
        }
    }

    /**
     * The adapter gets the shared comments list and this activity as its action listener. The
     * presenter adds its scroll listener, which is where onCommentsEndReached callbacks come from.
     */
    private fun setupRecyclerView() {
        adapter = CommentAdapter(this, comments, this)
        commentPresenter?.attachScrollListener(recycler_view)
        recycler_view.setHasFixedSize(true)
        recycler_view.setLayoutManager(LinearLayoutManager(this))
        recycler_view.setAdapter(adapter)
    }

    /**
     * prepareAsync returns at once. The prepared listener then calls togglePlayback, which finds
     * the player not playing and starts it. If setDataSource or prepareAsync throws, the exception
     * is only printed, so the loading bar stays up and the play button stays hidden.
     */
    private fun preparePlayer() {
        mediaPlayer = MediaPlayer()

        // Audio attributes need API 21 or later; older devices use the player's default stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        }

        mediaPlayer?.setOnPreparedListener(MediaPlayer.OnPreparedListener { player ->
            togglePlayback()
        })

        mediaPlayer?.setOnErrorListener(MediaPlayer.OnErrorListener { player, what, extra ->
            Log.w(TAG, what.toString())
            finish()
            // Returning true marks the error handled, so the completion listener does not run
            // togglePlayback on the errored player.
            true
        })

        // After completion the player is not playing, so this call takes the start branch of
        // togglePlayback and calls start again.
        mediaPlayer?.setOnCompletionListener(MediaPlayer.OnCompletionListener { player -> togglePlayback() })

        try {
            mediaPlayer?.setDataSource(poem?.audioUrl)
            mediaPlayer?.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops only if playing, then resets and releases the player and nulls the field, so
     * togglePlayback cannot reach a released instance through it. Any exception is printed. The
     * progress loop is then removed whether or not a player existed.
     */
    private fun releasePlayer() {

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer?.stop()
                }
                mediaPlayer?.reset()
                mediaPlayer?.release()
                mediaPlayer = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (runnable != null && handler != null) {
            handler!!.removeCallbacks(runnable!!)
            handler = null
            runnable = null
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showPlaybackNotification() {

        val title = "Ouvindo: " + poem?.title
        val autor = poem?.ownerData?.name
        val notificationView = RemoteViews(
            packageName,
            R.layout.card_audio_poem_notification_layout
        )
        val notificationIntent = Intent(this, ViewAudioPoemActivity::class.java)
        // SINGLE_TOP and REORDER_TO_FRONT bring back an existing instance, which then gets the
        // intent through onNewIntent instead of a new activity being started.
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        notificationIntent.putExtra("poemObject", poem)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the current
        // poem, and FLAG_ONE_SHOT lets the pending intent be sent only once.
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            230218,
            notificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = notificationHelper?.buildNotification(
            resources.getString(R.string.notifi_audio_poem_listening_id),
            title,
            autor!!,
            contentIntent
        )

        // contentView returns the RemoteViews set here, which is why the text and image calls
        // below go through builder.contentView.
        builder?.setContent(notificationView)

        // Set views.
        builder?.contentView
            ?.setTextViewText(R.id.card_audio_name, poem?.title)
        builder?.contentView
            ?.setTextViewText(R.id.card_audio_autor_info, autor)

        // Load Image for Notification
        val picasso = Picasso.get()
        picasso.load(poem?.ownerData?.profilePicture)
            .into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
                    builder?.contentView?.setImageViewBitmap(R.id.card_profile_img, bitmap)
                    notificationHelper?.getNotificationManager()?.notify(
                        230218,
                        builder?.build()!!
                    )
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    notificationHelper?.getNotificationManager()?.notify(
                        230218,
                        builder?.build()!!
                    )
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    notificationHelper?.getNotificationManager()?.notify(
                        230218,
                        builder?.build()!!
                    )
                }
            })
    }

    /**
     * Toggles on the current player state. Pausing swaps the icon to play and stops the progress
     * loop. Starting first checks the network: with a connection it shows the controls, starts the
     * player and begins the loop; offline it only shows the button and keeps the seek bar
     * disabled.
     */
    private fun togglePlayback() {
        val isPlaying = mediaPlayer?.isPlaying!!
        if (isPlaying) {
            mediaPlayer?.pause()
            play_pause_button.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_card_play_icon))
            if (runnable != null && handler != null) {
                handler!!.removeCallbacks(runnable!!)
                handler = null
                runnable = null
            }
        } else {
            if (NetworkChecker.getInstance().isNetworkAvailable(this)) {
                audio_loading_progress_baar.visibility = View.INVISIBLE
                play_pause_button.visibility = View.VISIBLE
                timeline_seek_bar.isEnabled = true
                mediaPlayer?.start()
                play_pause_button.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_card_stop_icon))

                // The null check stops a second loop from starting when playback resumes while one
                // is already scheduled.
                if (handler == null && runnable == null) {
                    handler = Handler(Looper.getMainLooper())
                    runnable = object : Runnable {
                        override fun run() {
                            // The loop repeats every second. For example, a 183500 ms track at
                            // 61250 ms gives a max of 183 and a progress of 61, because integer
                            // division drops the remainder. The text shows the position through
                            // AppUtils.formatDuration.
                            timeline_seek_bar.max = mediaPlayer?.duration!! / 1000
                            val mCurrentPosition = mediaPlayer?.currentPosition!! / 1000
                            timeline_seek_bar.progress = mCurrentPosition
                            time_preview_text.text = AppUtils.formatDuration(
                                mediaPlayer?.currentPosition!!.toLong()
                            )
                            handler!!.postDelayed(this, 1000)
                        }
                    }
                    // The first run happens right away, and each run schedules the next one 1000
                    // ms later until removeCallbacks is called.
                    handler!!.post(runnable!!)
                }
            } else {
                audio_loading_progress_baar.visibility = View.INVISIBLE
                play_pause_button.visibility = View.VISIBLE
                timeline_seek_bar.isEnabled = false
            }
        }
    }

    override fun showStatusError(message: String) {
        showShortToast(this, message)
        finish()
    }

    override fun showCommentDeleteError(message: String) {
        showShortToast(this, message)
    }

    /**
     * Runs once the audio check succeeds. It prepares the player, wires seeking and loads the
     * first comment page, so the comments only appear after the audio is known to be reachable.
     */
    override fun onAudioPoemAvailable() {
        preparePlayer()
        setupSeekBar()
        commentPresenter?.loadComments(poem?.id!!, 1)
    }

    override fun showStatusEmpty() {
    }

    override fun showCommentUpdating() {

    }

    /**
     * Uses the same error view as load errors, so onErrorViewShown also disables refresh and hides
     * the input for these messages.
     */
    override fun showCommentMessage(message: String) {
        simple_error_view.setLabel(message)
        simple_error_view.show()
    }

    /**
     * Removes the loading row first so a failed page load does not leave a spinner at the end of
     * the list.
     */
    override fun showCommentsError(message: String) {
        adapter!!.removeLoadingItem()
        showLongToast(this, message)
    }

    /**
     * Clears both loading indicators and re-enables pull to refresh.
     */
    override fun onPagingReset() {
        view_comments_swipe_to_refresh_layout.isEnabled = true
        centered_progress_bar.visibility = View.INVISIBLE
    }

    override fun showCommentEditError(editError: String) {
    }

    override fun hideCommentUpdating() {
    }

    /**
     * The new comment goes to the top of the list, the input is cleared and the empty-state text
     * is hidden.
     */
    override fun addComment(comment: Comment) {
        adapter?.insertAtTop(comment)
        edit_text_comment.setText("")
        no_result_text_view.visibility = View.GONE
        showShortToast(this, getString(R.string.sended_comment_alert))
    }

    override fun updateComment(comment: Comment) {
    }

    /**
     * Despite the name, this starts the audio availability check on the poem's audio URL instead
     * of showing a dialog.
     */
    override fun showLoadingDialog() {
        audioPoemCheckerPresenter?.checkAudioPoem(poem?.audioUrl!!)
    }

    /**
     * A full page replaces the adapter's data. The empty text follows whether that page has items,
     * and the error view and refresh spinner are cleared.
     */
    override fun showComments(page: Int, comments: List<Comment>) {
        adapter!!.replaceComments(comments)
        if (comments.isNotEmpty()) {
            no_result_text_view.visibility = View.GONE
        } else {
            no_result_text_view.visibility = View.VISIBLE
        }

        simple_error_view.hide()
        view_comments_swipe_to_refresh_layout.isRefreshing = false
    }

    override fun showCommentSendError(message: String) {
        showShortToast(this, message)
    }

    /**
     * The delete request is sent only from the positive button; cancel just closes the dialog.
     */
    override fun onCommentDeleteClicked(comment: Comment) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.remove_comment_alert_title))
        builder.setMessage(getString(R.string.remove_comment_alert_text))
        builder.setPositiveButton(getString(R.string.remover)) { dialog , which ->
            commentPresenter?.deleteComment(comment)
        }
        builder.setNegativeButton(getString(R.string.cancelar)) { _, _ -> }
        builder.create()
        builder.show()
    }

    override fun showCommentUpdateError(message: String) {
    }

    override fun onAuthorClicked(profileData: ProfileData, authorProfile: View) {
        Navigator.openProfile(this, profileData.id, false)
    }

    /**
     * While the error view is shown, refresh is disabled and the comment input is hidden;
     * onErrorViewHidden reverses both.
     */
    override fun onErrorViewShown() {
        view_comments_swipe_to_refresh_layout.isEnabled = false
        bottom_input_icd.visibility = View.INVISIBLE
    }

    override fun onCommentRepliesClicked(comment: Comment?, position: Int) {
        repliedCommentPosition = position
        Navigator.openCommentReplies(this, comment)
    }

    /**
     * Removes the loading row from onCommentsEndReached before appending, so the new page lands
     * after the existing comments.
     */
    override fun appendComments(comments: List<Comment>) {
        adapter!!.removeLoadingItem()
        adapter!!.appendComments(comments)
    }

    /**
     * Only RESULT_OK results are acted on, and a RESULT_OK with no data closes the screen.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            // repliedCommentPosition is the list position given when replies were opened; the size
            // checks guard the index below.
            if (comments.size <= repliedCommentPosition) return
            if (comments.size <= 0) return
            if (resultCode != Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    finish()
                    return
                }
                val extras = data.extras
                // containsKey is checked first, so getIntExtra's default of 0 is never used. For
                // example, a value of 3 sets that comment's replyCount to 3 and rebinds only that
                // row.
                if (extras?.containsKey("replyCountUpdated") == true) {
                    val replyCount = data.getIntExtra("replyCountUpdated", 0)
                    val comment = comments[repliedCommentPosition] as Comment
                    comment.replyCount = replyCount
                    adapter?.notifyItemChanged(repliedCommentPosition)
                }
            }
        }

        // Request code 166 brings back the edited comment, which replaces the element at
        // editedCommentPosition before the whole list is redrawn.
        if (requestCode == 166) {
            if (resultCode != Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    finish()
                    return
                }
                val extras = data.extras
                if (extras != null) {
                    if (extras.containsKey("commentObject")) {
                        val editedComment =
                            extras.getParcelable<Comment>("commentObject")
                        // editedCommentPosition is the position saved when the edit screen was
                        // opened; it starts at -1, so a result arriving before any edit would fail
                        // here.
                        comments[editedCommentPosition] = editedComment!!
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Calls finish after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // Activity Lyfecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before any view property is touched.
        setContentView(R.layout.activity_view_audio_poem)

        // TOOLBAR
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Set loading view
        audio_loading_progress_baar.visibility = View.VISIBLE

        // Notification Implementation
        notificationHelper = NotificationHelper(this)

        user = UserSession.getInstance().getLoggedUser(this)
        // The presenters are built before setupScreen, because setupRecyclerView and setupScreen
        // call into them. Each one gets this activity as its view callback.
        logoutPresenter = LogoutPresenter(this, user!!, this)
        permissionPresenter = PermissionPresenter(this, this)
        audioPoemCheckerPresenter = AudioPoemChecker(this, this, user!!)

        commentPresenter = CommentPresenter(this, this, user!!)

        setupScreen()
    }

    /**
     * Updates intent so getIntent and a later recreate see the newest extras, then compares its
     * poem with the loaded one.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        intent = newIntent
        readPoemFromIntent(newIntent)
    }

    /**
     * Clears the notification, releases the player and stops the progress loop, then detaches or
     * cancels each presenter so their callbacks are not sent to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelPlaybackNotification()
        releasePlayer()
        logoutPresenter?.detach()
        permissionPresenter?.detach()
        audioPoemCheckerPresenter?.cancel()
        commentPresenter?.cancelRequests()
    }

    /**
     * The toolbar up arrow behaves like back. The result still comes from the superclass call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The notification is shown only when leaving the screen without finishing. The player is
     * released only in onDestroy, so audio keeps playing in the background meanwhile.
     */
    override fun onPause() {
        super.onPause()
        if (!isFinishing) {
            showPlaybackNotification()
        }
    }

    /**
     * Coming back to the screen removes the notification posted in onPause.
     */
    override fun onResume() {
        super.onResume()
        cancelPlaybackNotification()
    }

    override fun onStop() {
        super.onStop()
    }
}
