/*
 * Lists stored notifications from a NotificationPoolViewModel in a RecyclerView and toggles an
 * empty-state label. onCreate sets the messaging service's badgeChecked flag, builds the list and
 * then starts observing, so setupRecyclerView must run before observeNotifications, whose observer
 * dereferences adapter and emptyView with !!. Tapping a row routes by the notification's type
 * string to another screen, rebuilding a poem, sender or comment from stored JSON with Gson, and
 * then marks an unread row viewed. Reading a row deletes it by id.
 */
package ixveria.com.br.meupoema.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.NotificationPoolAdapter
import ixveria.com.br.meupoema.firebase_implementation.MyFireBaseMessagingService
import ixveria.com.br.meupoema.listeners.NotificationListener
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.PublicNotification
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolItem
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolViewModel
import ixveria.com.br.meupoema.util.Navigator

class NotificationPoolViewActivity : AppCompatActivity(), NotificationListener {

    private var adapter: NotificationPoolAdapter? = null
    private var emptyView: TextView? = null
    private var viewModel: NotificationPoolViewModel? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * The observer fires on each emission while the activity is at least started. A null list only
     * shows an error toast and leaves the rows already shown untouched.
     */
    private fun observeNotifications(){
        // A provider scoped to this activity hands back the same view model across configuration
        // changes.
        viewModel = ViewModelProvider(this).get(NotificationPoolViewModel::class.java)
        // setAllViewed is called once per observation setup, before the first list arrives.
        viewModel?.setAllViewed()
        viewModel?.items?.observe(this, Observer<List<NotificationPoolItem>>{ t ->
            if(t != null) {
                if(t.isNotEmpty()) {
                    if(t.size > 60) { // More than 60 notifications stored: delete the old ones.
                        viewModel?.deleteOldRecords()
                    }
                    emptyView!!.visibility = android.view.View.GONE
                    adapter!!.setNotifications(t)
                } else {
                    // An empty list shows the empty view and clears the rows last displayed.
                    emptyView!!.visibility = android.view.View.VISIBLE
                    adapter!!.setNotifications(t)
                }
            } else {
                Toast.makeText(this@NotificationPoolViewActivity, "Houve um erro desconhecido ao recuperar notificações.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        adapter = NotificationPoolAdapter(this, this)
        recyclerView.adapter = adapter
        emptyView = findViewById(R.id.tv_no_notifications)
    }

    /**
     * A type that matches no branch opens nothing but still reaches the viewed check below. For
     * example, a "follow" row with viewed 0 opens the profile and then calls setViewed(id).
     */
    override fun onNotificationAction(notification: NotificationPoolItem, publicNotification: PublicNotification?) {
        when (notification.type) {
            "like" -> {
                val poem = Gson().fromJson(notification.poemObject, Poem::class.java)
                val author = Gson().fromJson(notification.senderData, SessionUser::class.java)
                Navigator.openPoem(this@NotificationPoolViewActivity, poem, author)
            }
            "comment" -> {
                val poemToComment = Gson().fromJson(notification.poemObject, Poem::class.java)
                // A música foi enviada.
                if(poemToComment.audioUrl?.isNotEmpty() == true) {
                    Navigator.openAudioPoem(this@NotificationPoolViewActivity, poemToComment, -1)
                } else {
                    Navigator.openComments(this@NotificationPoolViewActivity, poemToComment)
                }
            }
            "public" -> Navigator.openPublicNotification(this@NotificationPoolViewActivity, publicNotification!!)
            "follow" -> Navigator.openProfile(this@NotificationPoolViewActivity, notification.profileId, true)
            "comment_reply" -> {
                val comment = Gson().fromJson(notification.commentObject, Comment::class.java)
                Navigator.openCommentReplies(this@NotificationPoolViewActivity, comment)
            }
        }

        // viewed == 0 marks an unread row. Only those are written back, so tapping an
        // already-viewed row causes no update.
        if(notification.viewed == 0) {
            viewModel!!.setViewed(notification.id)
        }
    }

    override fun onNotificationRead(notification: NotificationPoolItem) {
        viewModel?.deleteNotificationPoolItem(notification.id)
    }

    /**
     * MultiDex.install runs after super so that the base context is attached first.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        MultiDex.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_pool_view)
        MyFireBaseMessagingService.badgeChecked = true
        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        setupRecyclerView()
        observeNotifications()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when a receiver was set.
        if(receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set again on each resume, not only on creation, so it is true whenever the
        // screen comes back to the foreground.
        MyFireBaseMessagingService.badgeChecked = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
