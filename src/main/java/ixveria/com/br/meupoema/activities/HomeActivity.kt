/*
 * Runs the signed-in home screen: a paged feed of poems with ads and profile suggestions, a
 * navigation drawer, toolbar badges and a compose button that sometimes shows an interstitial ad
 * first. onCreate checks the stored session and builds five helpers around the session user. It
 * registers a local receiver, then attaches the feed pager to the list and requests the first
 * page. The pager and the other helpers report back through the view and listener interfaces this
 * activity implements. Feed callbacks replace or append adapter items, toggle the swipe refresh,
 * bottom loader and error view, and recount the hot-poems badge. Incoming notification messages
 * become pool items stored through the view model, whose unviewed count drives the notification
 * badge.
 */
package ixveria.com.br.meupoema.activities

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import de.hdodenhof.circleimageview.CircleImageView
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.adapters.ProfileSuggestionAdapter
import ixveria.com.br.meupoema.bottomsheet.ComposeAudioListener
import ixveria.com.br.meupoema.bottomsheet.ComposeDismissListener
import ixveria.com.br.meupoema.bottomsheet.ComposeOptionsSheet
import ixveria.com.br.meupoema.bottomsheet.ComposeTextListener
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.firebase_implementation.MyFireBaseMessagingService
import ixveria.com.br.meupoema.firebase_implementation.NotificationHelper
import ixveria.com.br.meupoema.listeners.PoemActionListener
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.AnnualRetrospective
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.PublicNotification
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolItem
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolViewModel
import ixveria.com.br.meupoema.callbacks.CounterView
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.PoemListView
import ixveria.com.br.meupoema.callbacks.RetrospectiveView
import ixveria.com.br.meupoema.callbacks.SettingsView
import ixveria.com.br.meupoema.feed.AnnualRetrospectivePresenter
import ixveria.com.br.meupoema.feed.FcmTokenPresenter
import ixveria.com.br.meupoema.feed.PoemFeedPager
import ixveria.com.br.meupoema.feed.interaction.FollowController
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.settings.InterstitialCounter
import ixveria.com.br.meupoema.util.AdRequestHelper
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.DateHelper
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.RetrospectiveGate
import ixveria.com.br.meupoema.util.UserAgentProvider
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast
import java.util.ArrayList

/**
 * Serves as the callback target for every helper it creates and for both adapters, each of which
 * receives this activity as its view or listener.
 */
class HomeActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        PoemListView,
        PoemErrorView,
        CounterView,
        PoemItemListener,
        ProfileLoadListener,
        PoemActionListener,
        SimpleErrorViewListener,
        SettingsView,
        RetrospectiveView {

    private var profilePic: CircleImageView? = null
    private var coverPic: ImageView? = null
    private var nameText: TextView? = null
    private var emailText: TextView? = null
    private var notificationBadge: TextView? = null
    private var hotBadge: TextView? = null
    private var poemAdapter: FeedAdapter? = null
    private var profileSuggestionsAdapter: ProfileSuggestionAdapter? = null
    /**
     * Assigned in onCreate just before the receiver is registered, and both steps are skipped when
     * onCreate returns early, so onDestroy treats a non-null value as proof that the receiver
     * exists.
     */
    private var notificationsViewModel: NotificationPoolViewModel? = null
    private var notificationReceiver: BroadcastReceiver? = null
    private var composeSheet: ComposeOptionsSheet? = null
    /**
     * Set true once a compose tap is handled. It is cleared by each compose sheet listener and by
     * each interstitial callback, so taps made while a sheet or ad is pending are ignored.
     */
    private var isComposing: Boolean = false
    private var feedPresenter: PoemFeedPager? = null
    private var likePresenter: PoemLikeController? = null
    private var profilePresenter: FollowController? = null
    private var retrospectivePresenter: AnnualRetrospectivePresenter? = null
    private var fcmTokenPresenter: FcmTokenPresenter? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Newest poem id that updateHotBadge has counted. It starts at 0 and is written to preferences
     * only when the hot item is tapped.
     */
    private var latestSeenPoemId = 0
    private var retrospectiveItem: MenuItem? = null
    private var sessionUser: SessionUser? = null
    /**
     * Backing list handed to FeedAdapter at construction. The failure handlers read its emptiness
     * as "no feed shown yet", and onPoemListEndReached reads its size as the index of the loading
     * row.
     */
    private val feedItems = ArrayList<Any>()
    /**
     * List the suggestion adapter is built over; showCounterMessage reloads the feed once it reads
     * empty.
     */
    private val profileSuggestions = ArrayList<ProfileData>()

    override fun attachBaseContext(newBase: Context) {
        // Night mode is applied to the incoming context before super stores it. MultiDex.install
        // runs after super, once this activity has its base context.
        AppPreferences.instance.applyNightMode(newBase)
        super.attachBaseContext(newBase)
        MultiDex.install(this)
    }

    private fun setupFeedViews() {
        // Hidden until showPoemList shows it. Its visibility later decides whether a failure may
        // show the bottom error view.
        findViewById<LinearLayout>(ViewIds.profileSugestionsContainer)?.visibility = View.GONE

        // Pull to refresh reloads the feed with 2, while onCreate and the retry button use 1.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.setOnRefreshListener {
            feedPresenter?.loadFeed(2)
        }

        // The button label is set here, and the listener routes the retry button to
        // onRetryClicked.
        findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList)
            .setButtonLabel(getString(R.string.try_again_label))
        findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList)
            .setViewListeners(this)

        // One sheet per activity, reused for every compose tap. Choosing text or audio opens the
        // matching screen, and every path out of the sheet clears isComposing.
        composeSheet = ComposeOptionsSheet()
        composeSheet?.setTextListener(object : ComposeTextListener {
            override fun onTextSelected() {
                Navigator.openCompose(this@HomeActivity)
                isComposing = false
            }
        })

        composeSheet?.setAudioListener(object : ComposeAudioListener {
            override fun onAudioSelected() {
                Navigator.openComposeAudioPoem(this@HomeActivity)
                isComposing = false
            }
        })

        composeSheet?.setDismissListener(object : ComposeDismissListener {
            override fun onDismissed() {
                isComposing = false
            }
        })
    }

    private fun createNotificationChannels() {
        val mNotificationHelper = NotificationHelper(this)
        // On API 26 and later, builds a high-importance channel for audio poem playback with
        // vibration turned off and registers it through the helper's manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    resources.getString(R.string.notifi_audio_poem_listening_id),
                    resources.getString(R.string.notifi_audio_poem_listening_title),
                    NotificationManager.IMPORTANCE_HIGH
            )

            notificationChannel.enableVibration(false)
            notificationChannel.description = resources.getString(R.string.notifi_audio_poem_listening_desc)

            mNotificationHelper.notificationManager.createNotificationChannel(notificationChannel)
        }

        // The channel list from resources goes to the helper on every API level; how older levels
        // are handled is left to the helper.
        val notificationChannels = resources.getStringArray(
            R.array.notification_channels
        )

        mNotificationHelper.createNotificationChannels(notificationChannels)

    }

    private fun bindNavigationHeader(navigationView: NavigationView) {
        // All four views come from the first header of the drawer; onStart fills them from the
        // session user.
        profilePic = navigationView.getHeaderView(0).findViewById(R.id.leftPanelProfilePic)
        coverPic = navigationView.getHeaderView(0).findViewById(R.id.leftPanelCoverPic)
        nameText = navigationView.getHeaderView(0).findViewById(R.id.leftPanelName)
        emailText = navigationView.getHeaderView(0).findViewById(R.id.leftPanelEmail)
    }

    private fun handleIntentNotification(intent: Intent?) {
        // Acts only when the extras hold a RemoteMessage under "remoteMessage"; other values under
        // that key are ignored. Called from onCreate and onNewIntent.
        val bundle = intent?.extras
        if (bundle != null) {
            if (bundle.containsKey("remoteMessage")) {
                val mRemoteMessage = bundle["remoteMessage"]
                if (mRemoteMessage != null && mRemoteMessage is RemoteMessage) {
                    showNotification(mRemoteMessage)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // The foreground flag is set before the session checks, so it is set even when onCreate
        // then logs out; onDestroy clears it again.
        MyFireBaseMessagingService.setAppInForeground(true)

        // Two checks: the session must report logged in, and a stored user must load. If either
        // fails, onCreate logs out and returns before any helper, receiver or view setup, leaving
        // those fields null.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            logout()
            return
        }

        sessionUser = UserSession.getInstance().getLoggedUser(this)
        if (sessionUser == null) {
            logout()
            return
        }
        // Every helper gets this activity as context and view plus the non-null session user
        // checked above.
        feedPresenter = PoemFeedPager(this, this, sessionUser!!)
        likePresenter = PoemLikeController(this, this, sessionUser!!)
        profilePresenter = FollowController(this, this, sessionUser!!)
        retrospectivePresenter = AnnualRetrospectivePresenter(this, this, sessionUser!!)
        fcmTokenPresenter = FcmTokenPresenter(this, this, sessionUser!!)
        notificationsViewModel = ViewModelProvider(this).get(NotificationPoolViewModel::class.java)

        // Registered before the launch intent is handled. handleIntentNotification needs
        // notificationsViewModel, which is set on the line above.
        registerNotificationReceiver()

        if (intent != null) {
            handleIntentNotification(intent)
        }

        // Feed views and the recycler view must exist before the pager is attached to the list and
        // loads.
        setupFeedViews()
        setupRecyclerView()

        bindNavigationHeader(navigationView)

        // Topic subscription follows the notification setting on each creation, and the token is
        // re-sent only when it changed.
        updateFcmTopic()
        subscribeFcmToken()
        initAds()
        createNotificationChannels()

        // Connects the pager to the poem list with the endpoint it reads followed poems from, then
        // asks for the first page with 1. Results arrive through the PoemListView callbacks below.
        feedPresenter?.attachTo(
            findViewById(ViewIds.homePoemList),
            "https://www.poetry-service.example/api/rest/v1/poems/read_following.php?"
        )
        feedPresenter?.loadFeed(1)
    }

    private fun initAds() {
        // The test device setup runs before MobileAds.initialize. The completion callback is
        // empty, and the interstitial load starts at once without waiting for it.
        AdRequestHelper.applyTestDeviceConfig()

        MobileAds.initialize(
            this@HomeActivity,
            object : OnInitializationCompleteListener {
                override fun onInitializationComplete(initializationStatus: InitializationStatus) {}
            })

        //Carregamos propaganda interstitial
        loadInterstitial()
    }

    private fun loadInterstitial() {
        // Each load asks for a fresh ad. When it succeeds, the ad is kept in interstitialAd, which
        // onOptionsItemSelected checks before counting toward showing it.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this,
            getString(R.string.admob_interstitial_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    super.onAdLoaded(ad)
                    // The callback is attached to each new ad, because the reference is swapped on
                    // every load.
                    interstitialAd = ad
                    interstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() { /** Called when fullscreen content is dismissed.  */
                            // After the user closes the ad, the compose sheet they asked for opens
                            // and the next ad starts loading, so an ad is ready for a later cycle.
                            override fun onAdDismissedFullScreenContent() {
                                isComposing = false
                                showComposeSheet()
                                loadInterstitial()
                            }

                            /** Called when fullscreen content failed to show.  */
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                isComposing = false
                            }

                            // The shown ad is dropped right away, so compose taps made while no
                            // new ad has loaded go straight to the sheet.
                            override fun onAdShowedFullScreenContent() {
                                isComposing = false
                                interstitialAd = null
                            }
                        }
                }

                // A failed load leaves no ad. No retry is made here; the only other load call
                // comes after an ad is dismissed.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    interstitialAd = null
                }
            })
    }

    private fun logout() {
        // Also reached from onCreate and onStart when no session user is stored, and from the
        // drawer's logout item.
        LogoutHelper.logout(this)
    }

    private fun registerNotificationReceiver() {
        // Listens for local broadcasts with action "REQUEST_ACCEPT". A missing extra makes the !!
        // throw, and that error, like any other from showNotification, is caught and shown as a
        // toast.
        notificationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    showNotification(intent.getParcelableExtra("remoteMessage")!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val errorMsg = getString(R.string.recover_notification_error_alert)
                    showShortToast(this@HomeActivity, errorMsg)
                }
            }
        }

        // Registra o broadcast para receitar novas notificacoes
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver!!, IntentFilter("REQUEST_ACCEPT"))
    }

    private fun showNotification(mRemoteMessage: RemoteMessage) {
        // The system notification is cancelled first, using the numeric "nid" entry. A missing or
        // non-numeric nid throws before anything is stored.
        val datas = mRemoteMessage.data

        //Removemos a notificacao clicada
        val notificationId = datas!!["nid"]
        MyFireBaseMessagingService.cancelNotification(this, Integer.parseInt(notificationId!!))
        // The send time is formatted once and used both for the pool item and for the embedded
        // public notification.
        val sentTime: String? = DateHelper().formatTimestamp(mRemoteMessage.sentTime, "dd/MM/yyy HH:mm:ss")
        val notificationTitle: String? = datas["title"]
        val content: String? = datas["body"]
        val nType: String? = datas["type"]
        val relatedPoemObject: String? = datas["poemObject"]
        val notificationSender: String? = datas["notificationSenderUserData"]
        val commentId: String? = datas["commentId"]
        val commentObject: String? = datas["commentObject"]
        val profileId: String? = datas["profileId"]

        // A pool item is stored only when type, body and title are all present; otherwise the
        // message is dropped after its notification is cancelled.
        if (nType != null && content != null && notificationTitle != null) {
            val publicNotification = PublicNotification(
                datas["admProfileImg"],
                    datas["admName"], notificationTitle, content, sentTime
            )
            // Absent comment and profile ids are stored as -1. The admin fields go in as JSON
            // produced by PublicNotification.
            val notificationPool = NotificationPoolItem(
                sentTime,
                notificationTitle,
                content,
                nType,
                relatedPoemObject,
                notificationSender,
                if (commentId != null) Integer.parseInt(commentId) else -1,
                commentObject,
                publicNotification.toJsonString(),
                if (profileId != null) Integer.parseInt(profileId) else -1,
                0
            )

            // Inserting through the view model updates the unviewed count that
            // observeNotificationCount shows on the badge.
            notificationsViewModel?.insertNotificationPoolItem(notificationPool)
        }
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.homePoemList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.homePoemList)?.layoutManager = LinearLayoutManager(this)
        // The adapter shares feedItems with this activity and receives the activity for both of
        // its listener parameters.
        poemAdapter = FeedAdapter(
                this, feedItems, supportFragmentManager, this, this
        )
        findViewById<RecyclerView>(ViewIds.homePoemList)?.adapter = poemAdapter
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open drawer takes the back press first.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)

        } else {
            // When the list has scrolled more than 10 by the pager's measure, back jumps to the
            // top and resets the distance; from near the top, back follows the default behavior.
            val scrollDistance = feedPresenter?.scrollDistance!!
            if (scrollDistance > 10) {
                findViewById<RecyclerView>(ViewIds.homePoemList)?.scrollToPosition(0)
                feedPresenter?.scrollDistance = 0
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)
        // item hot news
        val menuItemHotNews = menu.findItem(R.id.action_hot)
        // The item uses a custom action view, which handles its own clicks, so listeners are set
        // on the views rather than relying on onOptionsItemSelected.
        val notificationItemHotNews = menuItemHotNews.actionView

        hotBadge = notificationItemHotNews.findViewById(R.id.badge_hot_news_text)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationItemHotNews.tooltipText = getString(R.string.ultimos_poemas)
        }

        // Opening hot poems hides the badge and saves the newest counted id, so the next count
        // starts after it.
        notificationItemHotNews.setOnClickListener {
            Navigator.openHotPoems(this)
            hotBadge?.visibility = View.GONE
            // Stores latestSeenPoemId, which updateHotBadge raised to the newest seen poem id, so
            // the next count only covers poems newer than this one.
            AppPreferences.instance.saveLatestPoemId(this, latestSeenPoemId)
        }

        // item notifications
        val menuItemNotifications = menu.findItem(R.id.action_view_notifications)
        val notificationItem = menuItemNotifications.actionView

        notificationBadge = notificationItem.findViewById(R.id.badge_notification_text)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationItem.tooltipText = getString(R.string.ver_notificacoes)
        }

        // Tapping the bell opens the notification pool, the same screen as the
        // action_view_notifications case in onOptionsItemSelected.
        notificationItem.setOnClickListener { Navigator.openNotificationPool(this) }

        // Must run after notificationBadge is found, since observeNotificationCount returns early
        // while it is null.
        observeNotificationCount()

        // item retrospective
        retrospectiveItem = menu.findItem(R.id.action_view_retrospective)
        val retrospectiveView = retrospectiveItem?.actionView

        // Starts hidden; updateRetrospectiveMenu or showRetrospective makes it visible.
        retrospectiveItem?.isVisible = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            retrospectiveView?.tooltipText = getString(R.string.annual_retrospective_title)
        }

        retrospectiveView?.setOnClickListener { Navigator.openAnnualRetrospective(this) }

        return true
    }

    /**
     * The retrospective check needs a stored session; it is skipped once the session has ended,
     * whether onCreate or onStart found none or a logout cleared it before the menu was built.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (UserSession.getInstance().getLoggedUser(this) != null) {
            // Runs after onCreateOptionsMenu, so retrospectiveItem is already found when the check
            // reads it.
            updateRetrospectiveMenu()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun updateRetrospectiveMenu() {
        // Recuperamos dados de retrospectiva anual do usuario
        val retrospectiveGate = RetrospectiveGate(this)
        // Three cases. If the retrospective is due and a cached one has serverDate.mon equal to
        // 12, the item is shown. If it is due and nothing is cached, a fetch is started for the
        // current month and showRetrospective handles the result. If it is not due, the cache is
        // cleared. A cached copy with any other month leaves the item hidden and is not refetched.
        val shouldHaveMenu = retrospectiveGate.isRetrospectiveDue
        val annualRetrospective: AnnualRetrospective? = AppPreferences.instance.
            getAnnualRetrospective(this)

        if (shouldHaveMenu) {
            //Validacao retrospectiva
            if (annualRetrospective != null) {
                if (annualRetrospective.serverDate?.mon == 12) {
                    retrospectiveItem?.isVisible = true
                }
            } else {
                //Recuperamos a retrospectiva do usuario, com base na sua data local
                retrospectivePresenter?.fetchAnnualRetrospective(DateHelper().currentMonth())
            }
        } else {
            AppPreferences.instance.clearAnnualRetrospective(this)
        }
    }

    override fun onPoemListRequestFailed(error: VolleyError) {
        // A failed request unlocks pull to refresh, removes the loading row and lets
        // NetworkManager present the Volley error.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isEnabled = true
        poemAdapter?.removeLoadingMore()
        NetworkManager.getInstance(this).showError(this, error)
    }

    override fun showPoemListLoading() {
        // Only stops a refresh spinner that is running; pull to refresh is not re-enabled here.
        if (findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView).isRefreshing) {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isRefreshing = false
        }
    }

    override fun showPoemListPage(mPoemListPage: List<Any>, feedAds: ArrayList<Any>, lastPoemId: Int) {
        // A first page replaces all adapter items, with ads mixed in by the adapter. It hides the
        // error view and suggestions, because a feed was found.
        findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList).hide()
        findViewById<LinearLayout>(ViewIds.profileSugestionsContainer)?.visibility = View.GONE
        poemAdapter?.replaceItemsWithAds(mPoemListPage.toMutableList(), feedAds)
        updateHotBadge(lastPoemId)
    }

    override fun appendPoemListPage(mPoemListPage: List<Any>, feedAds: ArrayList<Any>, lastPoemId: Int) {
        // The loading row added by onPoemListEndReached is removed before the next page and its
        // ads are appended.
        poemAdapter?.removeLoadingMore()
        poemAdapter?.appendPageWithAd(mPoemListPage.toMutableList(), feedAds)
        updateHotBadge(lastPoemId)
    }

    override fun clearPoemList() {
        // Re-enables pull to refresh and hides the bottom loader; adapter items are left
        // untouched.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isEnabled = true
        findViewById<ProgressBar>(ViewIds.listBottomLoader)?.visibility = View.GONE
    }

    /**
     * Tells the user the session expired and logs out.
     */
    override fun onPoemListSessionExpired() {
        val errorString = getString(R.string.session_expired_alert)
        showShortToast(this@HomeActivity, errorString)
        // Logs out through LogoutHelper directly, the same call that logout() makes.
        LogoutHelper.logout(this)
    }

    override fun onPoemListPageChanged(status: Int) {
        findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList).hide()
        // Pull to refresh is locked while a page loads and is re-enabled by the end and failure
        // callbacks. Only status 1 also shows the bottom loader.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isEnabled = false
        if (status == 1) {
            findViewById<ProgressBar>(ViewIds.listBottomLoader)?.visibility = View.VISIBLE
        }
    }

    override fun showPoemListError(error: String) {
        // Shows the message as a toast and unlocks the list; the bottom error view is not shown
        // here.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isEnabled = true
        poemAdapter?.removeLoadingMore()
        showShortToast(this, error)
    }

    override fun showPoemList(profileSugestions: List<ProfileData>) {
        // The welcome line is built from an HTML string resource with the user's name inserted.
        findViewById<TextView>(ViewIds.homeWelcomeText)?.text = HtmlCompat.fromHtml(getString(
            R.string.home_default_welcome_gretings_text, sessionUser?.name
        ), HtmlCompat.FROM_HTML_MODE_COMPACT)

        // This path shows suggestions instead of poems, so the feed items are cleared first.
        poemAdapter?.clearItems()

        if (profileSugestions.isNotEmpty()) {
            // The adapter is built over profileSuggestions and then given the received list. An
            // empty list skips adapter setup, yet the container is still shown.
            profileSuggestionsAdapter = ProfileSuggestionAdapter(profileSuggestions, this)
            findViewById<RecyclerView>(ViewIds.profileSugestions)?.setHasFixedSize(true)
            findViewById<RecyclerView>(ViewIds.profileSugestions)?.layoutManager =
                LinearLayoutManager(
                    this,
                    LinearLayoutManager.HORIZONTAL, false
                )
            findViewById<RecyclerView>(ViewIds.profileSugestions)?.adapter =
                profileSuggestionsAdapter
            profileSuggestionsAdapter?.replaceProfiles(profileSugestions)
        }

        findViewById<LinearLayout>(ViewIds.profileSugestionsContainer)?.visibility = View.VISIBLE
        findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList).hide()
    }

    /**
     * Adds the loading row, then defers the insert notice and the next page request to a later
     * main-thread message, outside the scroll or layout pass that reported the end.
     */
    override fun onPoemListEndReached(poemList: RecyclerView) {
        poemAdapter?.showLoadingMore()
        poemList.post(object : Runnable {
            override fun run() { // add progress item
                poemAdapter?.notifyItemInserted(feedItems.size)
                // start to fetch data
                feedPresenter?.loadMore()
            }
        })
    }

    override fun onPoemListFailed(error: VolleyError) {
        findViewById<ProgressBar>(ViewIds.listBottomLoader)?.visibility = View.GONE
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isEnabled = true
        if (findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView).isRefreshing) {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isRefreshing = false
        }
        // The error view appears only when no poems are loaded and the suggestions container is
        // hidden. Example: after showPoemList cleared the feed and showed suggestions, a failure
        // only stops the loaders.
        val viewCreated = findViewById<LinearLayout>(ViewIds.profileSugestionsContainer)
            ?.visibility == View.VISIBLE
        // Se a view já foi criada nao devemos mostrar simpleerror
        if (feedItems.isEmpty() && !viewCreated) {
            findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList)
                .setLabel(getString(R.string.ops_something_wrong_try_again_later))
            findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList).show()
        }
    }

    /**
     * Same rules as onPoemListFailed, but the server message is used as the error label and is
     * also shown as a toast.
     */
    override fun showPoemListMessage(message: String) {
        findViewById<ProgressBar>(ViewIds.listBottomLoader)?.visibility = View.GONE
        findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isEnabled = true
        if (findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView).isRefreshing) {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeToRefreshView)?.isRefreshing = false
        }
        val viewCreated = findViewById<LinearLayout>(ViewIds.profileSugestionsContainer)
            ?.visibility == View.VISIBLE
        // Se a view já foi criada nao devemos mostrar simpleerror
        if (feedItems.isEmpty() && !viewCreated) {
            findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList).setLabel(message)
            findViewById<SimpleErrorView>(ViewIds.simpleErrorViewBottomList).show()
        }
        showShortToast(this@HomeActivity, message)
    }

    private fun subscribeFcmToken() {
        val mFirebaseMessaging = FirebaseMessaging.getInstance()
        mFirebaseMessaging.token.addOnSuccessListener(
            object : OnSuccessListener<String> {
                override fun onSuccess(token: String) {
                    // The token is sent only when it differs from the stored one. A successful
                    // send saves the new token into the session, so later launches with the same
                    // token send nothing.
                    if (token != sessionUser?.notificationToken) {
                        fcmTokenPresenter?.updateFcmToken(token)
                    }
                }
            })
    }

    private fun updateFcmTopic() {
        // Subscribing or unsubscribing from "APP" follows the setting checked here each time
        // onCreate reaches this call.
        if (AppUtils.isNotificationEnabled(this)) {
            FirebaseMessaging.getInstance().subscribeToTopic("APP")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("APP")
        }
    }

    override fun onSendUpdatedFcmTokenSuccess(fcmToken: String) {
        val user = sessionUser
        // Both the in-memory user and the stored session are updated, so later comparisons in
        // subscribeFcmToken use the new token.
        if (user != null) {
            user.notificationToken = fcmToken
            UserSession.getInstance().saveLoggedUser(user, this)
        }
    }

    /**
     * Failures are only logged, so the token is sent again on the next launch because it still
     * differs.
     */
    override fun onSendUpdatedFcmTokenFail() {
        Log.w("HomeActivity", "onSendUpdatedFcmTokenFail")
    }

    override fun onSendUpdatedFcmTokenError(message: String) {
        Log.w("HomeActivity", "onSendUpdatedFcmTokenError: $message")
    }

    private fun showDevMessage() {
        val aboutDialog = MessageDialog.create(this)

        aboutDialog.setTitle(getString(R.string.Aviso))

        val message = resources.getString(R.string.dev_alert_message, sessionUser?.name)
        aboutDialog.setMessage(message)

        // The dialog is marked not cancelable. Pressing OK stores 1 under the new-version alert
        // preference.
        aboutDialog.setCancelable(false)

        aboutDialog.setOkListener(object : MessageDialog.OkListener {
            override fun onOk() {
                AppPreferences.instance.setNewVersionAlert(this@HomeActivity, 1)
            }
        })

        aboutDialog.show()
    }

    override fun onAdProductClicked(suggestion: AdSuggestion) {
        AppUtils.openUrl(suggestion.goLink, this)
    }

    /**
     * Runs after a follow succeeds. Clicks are unlocked, that profile's card is removed, and when
     * no suggestions remain the feed is reloaded with 2.
     */
    override fun showCounterMessage(message: String, profilePosition: Int) {
        showShortToast(this@HomeActivity, message)
        profileSuggestionsAdapter?.setClickEnabled(true)
        profileSuggestionsAdapter?.removeProfile(profilePosition)
        if (profileSuggestions.isEmpty()) {
            feedPresenter?.loadFeed(2)
        }
    }

    /**
     * On error or warning, the profile stays in the list and its progress state is cleared so it
     * can be tried again.
     */
    override fun showCounterError(error: String, profilePosition: Int) {
        showLongToast(this@HomeActivity, error)
        profileSuggestionsAdapter?.setClickEnabled(true)
        profileSuggestionsAdapter?.setFollowInProgress(profilePosition, false)
    }

    override fun showCounterWarning(error: String, profilePosition: Int) {
        showLongToast(this@HomeActivity, error)
        profileSuggestionsAdapter?.setClickEnabled(true)
        profileSuggestionsAdapter?.setFollowInProgress(profilePosition, false)
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(this, poem)
    }

    /**
     * Marks the poem not liked, lowers its count by one and redraws only that row, passing the
     * poem as the change payload.
     */
    override fun onPoemUpdateError(error: String, poem: Poem, poemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        poemAdapter?.notifyItemChanged(poemPosition, poem)
        showShortToast(this, error)
    }

    /**
     * Marks the poem liked, raises its count by one and redraws the row, with no message to the
     * user.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, poemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        poemAdapter?.notifyItemChanged(poemPosition, poem)
    }

    /**
     * Only clears the in-progress flag; the liked state and count are left as they are.
     */
    override fun onPoemRequestSuccess(poem: Poem, poemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poemAdapter?.notifyItemChanged(poemPosition, poem)
    }

    override fun onPoemLiked(message: String, poem: Poem, poemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poemAdapter?.notifyItemChanged(poemPosition, poem)
    }

    /**
     * Marks the poem liked, raises its count by one and shows the error message.
     */
    override fun onPoemUnlikeError(errorMessage: String, poem: Poem, poemPosition: Int) {

        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        poemAdapter?.notifyItemChanged(poemPosition, poem)

        showShortToast(this, errorMessage)
    }

    override fun onPoemOptionsClicked(imageView: ImageView, poem: Poem, poemPosition: Int) {
        val popup = PopupMenu(this, imageView)
        popup.inflate(R.menu.poem_card_option_menu_public)

        // Report opens the report screen and likes opens the likes sheet; other items do nothing,
        // and the handler returns false for every item.
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            @SuppressLint("NonConstantResourceId")
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.act_report -> Navigator.openReportPoem(this@HomeActivity, poem)
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(this@HomeActivity,
                        supportFragmentManager, poem)
                }
                return false
            }
        })
        popup.show()
    }

    override fun onSuggestionFollowClicked(profileSugestion: ProfileData, profilePosition: Int) {
        // All suggestion clicks are locked until one of the counter callbacks unlocks them, so
        // only one follow runs at a time.
        profileSuggestionsAdapter?.setClickEnabled(false)
        profilePresenter?.followProfile(profileSugestion, profilePosition)
        profileSuggestionsAdapter?.setFollowInProgress(profilePosition, true)
    }

    override fun onAdOptionsClicked(imageView: ImageView) {
        val popup = PopupMenu(this, imageView)
        popup.inflate(R.menu.six_ads_card_option_menu)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Only the info item does anything: it opens a dialog that can be dismissed,
                // explaining ads and suggestions.
                when (item.itemId) {
                    R.id.act_info -> {
                        val adInfoDialog = MessageDialog.create(this@HomeActivity)

                        adInfoDialog.setTitle(getString(R.string.ad_and_suggestions_alert_title))

                        val message = getString(R.string.six_ads_info_msg)
                        adInfoDialog.setMessage(message)

                        adInfoDialog.setCancelable(true)

                        adInfoDialog.show()
                    }
                }
                return false
            }
        })
        popup.show()
    }

    /**
     * Same correction as onPoemUpdateError, without a toast: not liked, count lowered by one.
     */
    override fun onPoemFailure(throwable: Throwable, poem: Poem, poemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        poemAdapter?.notifyItemChanged(poemPosition, poem)
    }

    override fun onAudioPoemClicked(poem: Poem, poemPosition: Int) {
        Navigator.openAudioPoem(this, poem, poemPosition)
    }

    /**
     * Poem avatars and suggestion avatars open the same profile screen with the same flag.
     */
    override fun onPoemAvatarClicked(profileSurgestion: ProfileData, avatarView: View) {
        Navigator.openProfile(this, profileSurgestion.id, true)
    }

    override fun onSuggestionAvatarClicked(profileSurgestion: ProfileData, avatarView: View) {
        Navigator.openProfile(this, profileSurgestion.id, true)
    }

    override fun onPoemLikeClicked(poem: Poem, poemPosition: Int, likeBtn: ImageView,
                                    likeCommentResumeTv: TextView) {
        // The like controller gets the row's views and the adapter, and answers through the
        // PoemActionListener callbacks above.
        likePresenter?.toggleLike(poem, poemPosition, likeBtn, likeCommentResumeTv, poemAdapter)
    }

    override fun showRetrospective(annualRetrospective: AnnualRetrospective?) {
        // The fetched result is cached even when it is null, so updateRetrospectiveMenu reads it
        // on the next menu preparation. The item appears only when serverDate.mon equals 12.
        AppPreferences.instance.saveAnnualRetrospective(this, annualRetrospective)
        if (annualRetrospective?.serverDate?.mon == 12) {
            retrospectiveItem?.isVisible = true
        }
    }

    override fun onRetryClicked() {
        // Retry repeats the initial load with 1.
        feedPresenter?.loadFeed(1)
    }

    /**
     * The remaining retrospective and poem callbacks below have empty bodies, so those events
     * leave the screen unchanged.
     */
    override fun showRetrospectiveMessage(message: String?) {
    }

    override fun showRetrospectiveError(error: String?) {
        // Sem ação em caso de erro
    }

    override fun onPoemThrowable(error: Throwable) {
    }

    override fun onPoemMessage(message: String, poem: Poem) {
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
    }

    override fun onPoemRemoveError(message: String) {
    }

    override fun onPoemRemoving() {
    }

    override fun onPoemRemoveEnded() {
    }

    /**
     * The helpers below each open a single screen or URL and are called from the menu handlers.
     */
    private fun showNotificationPool() {
        Navigator.openNotificationPool(this)
    }

    private fun showComposeSheet() {
        composeSheet?.showSheet(supportFragmentManager, "composeBottomSheet")
    }

    private fun showTermsAndConditions() {
        Navigator.openTermsAndConditions(this)
    }

    private fun showAppInstagramProfile() {
        AppUtils.openUrl(getString(R.string.app_instagram_link), this)
    }

    private fun showAppYoutubeChannel() {
        AppUtils.openUrl(getString(R.string.app_youtube_channel_link), this)
    }

    private fun showAppGooglePlayStoreLink() {
        AppUtils.openUrl(getString(R.string.app_googleplay_link), this)
    }

    private fun openDraftsActivity() {
        Navigator.openDrafts(this)
    }

    private fun showSettingsFragment() {
        Navigator.openSettings(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Settings from the toolbar is consumed with no action; the drawer item opens
            // settings.
            R.id.action_settings -> {
            }

            R.id.action_view_notifications -> showNotificationPool()

            R.id.action_compose_mult -> {
                // While a sheet or ad is pending, further compose taps are not consumed.
                if (isComposing) {
                    return false
                }
                // With no ad loaded, the sheet opens directly and the counter does not advance.
                if (interstitialAd == null) {
                    showComposeSheet()
                } else {
                    val interstitialCounter = InterstitialCounter.getInstance()
                    // Each tap with an ad loaded adds one. Example with a frequency of 3: taps one
                    // and two open the sheet, and tap three resets the count to 0 and shows the
                    // ad. The sheet then opens when the ad is dismissed.
                    interstitialCounter.setCount(interstitialCounter.getCount() + 1)
                    if (interstitialAd != null) {
                        if (InterstitialCounter.getInstance().getCount() >= InterstitialCounter.getInstance().frequency) {
                            // An open sheet is dismissed first, because the ad's dismiss callback
                            // opens it again.
                            if (composeSheet?.isVisible!! || composeSheet?.isAdded!!) {
                                composeSheet?.dismiss()
                            }
                            InterstitialCounter.getInstance().setCount(0)
                            interstitialAd?.show(this)
                        } else {
                            showComposeSheet()
                        }
                    } else {
                        showComposeSheet()
                    }
                    // The count is saved after every tap with an ad loaded, so progress toward the
                    // next ad is kept in preferences.
                    AppPreferences.instance.saveInterstitialCount(this,
                        InterstitialCounter.getInstance().getCount())
                }
                // Set for both paths; the sheet listeners or ad callbacks clear it.
                isComposing = true
            }

            R.id.action_search -> Navigator.openMultiSearch(this)

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    @SuppressLint("NonConstantResourceId")
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // Profile and edit profile use the session user's id and throw if it is null.
            R.id.nav_view_own_profile -> Navigator.openProfile(this,
                sessionUser?.id!!, true)

            R.id.nav_view_liked_poems -> Navigator.openLikedPoems(this)

            R.id.nav_edit_profile -> Navigator.openEditProfile(this, sessionUser?.id!!,
                554)

            R.id.action_view_communits -> Navigator.openCommunityPool(this)

            R.id.nav_saved_audio_files -> Navigator.openSavedAudioFiles(this)

            R.id.nav_drafts -> openDraftsActivity()

            R.id.nav_configurations -> showSettingsFragment()

            R.id.nav_achievements_and_credits -> Navigator.openAchievements(this)

            R.id.nav_logout -> logout()

            R.id.nav_youtube -> showAppYoutubeChannel()

            R.id.nav_instagram -> showAppInstagramProfile()

            R.id.nav_termos -> showTermsAndConditions()

            R.id.act_view_dev_message -> showDevMessage()

            R.id.act_rateapp -> showAppGooglePlayStoreLink()

            R.id.nav_share -> AppUtils.shareApp(this)

            else -> {
                // Only unmatched items close the drawer here; the listed items leave it as it is
                // while their screen opens.
                val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                drawer.closeDrawer(GravityCompat.START)
            }
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only when onCreate got as far as registering it, which a
        // non-null view model shows.
        if (notificationsViewModel != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver!!)
        }
        // Clearing the flag and detaching every helper stops them from calling back into a
        // destroyed activity.
        MyFireBaseMessagingService.setAppInForeground(false)
        feedPresenter?.detach()
        likePresenter?.detach()
        profilePresenter?.detach()
        retrospectivePresenter?.detach()
        fcmTokenPresenter?.detach()
    }

    override fun onResume() {
        super.onResume()
        if (sessionUser != null) {
            // The header text changes only when it differs from the loaded user's name.
            if (nameText?.text?.toString() != sessionUser?.name) {
                nameText?.text = sessionUser?.name
            }
        }
        MyFireBaseMessagingService.setAppInForeground(true)
    }

    override fun onStart() {
        super.onStart()
        // The session is reloaded on each start, so profile edits saved elsewhere show up. If no
        // stored user is found, the activity logs out before any header view is touched.
        sessionUser = UserSession.getInstance().getLoggedUser(this)
        if (sessionUser == null) {
            logout()
            return
        }
        nameText?.text = sessionUser?.name
        emailText?.text = sessionUser?.email
        // Pictures are loaded through URLs from UserAgentProvider. The profile picture is resized
        // to the default size resource, and the default images cover loading and errors.
        GlideApp.with(this).load(UserAgentProvider.toGlideUrl(sessionUser?.profilePicture))
            .override(resources
            .getInteger(R.integer.default_profile_picture_size))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(profilePic!!)

        GlideApp.with(this).load(UserAgentProvider.toGlideUrl(sessionUser?.coverPicture))
            .placeholder(R.drawable.default_cover)
            .error(R.drawable.default_cover).into(coverPic!!)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        // Notifications delivered to the running activity are handled the same way as the launch
        // intent in onCreate.
        super.onNewIntent(intent)
        if (intent != null) {
            handleIntentNotification(intent)
        }
    }

    private fun observeNotificationCount() {
        // Returns early while the badge view has not been found yet.
        if (notificationBadge == null) return
        // The observer is tied to this activity's lifecycle. Null counts are skipped, and any
        // count above 0 shows the badge with that number.
        notificationsViewModel?.getUnviewedCount()?.observe(this, Observer {
            if (it != null) {
                notificationBadge?.visibility = if (it > 0) View.VISIBLE else View.GONE
                notificationBadge?.text = it.toString()
            }
        })
    }

    private fun updateHotBadge(lastPoemId: Int) {
        // Reads the last id saved from a hot-item tap. Example: saved 120 and page id 135 show
        // "15"; page id 250 gives 130, shown as "99"; a page id of 120 or lower leaves the badge
        // unchanged.
        latestSeenPoemId = AppPreferences.instance.getLatestPoemId(this@HomeActivity)
        if (lastPoemId > latestSeenPoemId) {
            val counter = lastPoemId - latestSeenPoemId
            val counterValue = if (counter > 99) "99" else counter.toString()
            hotBadge?.text = counterValue
            hotBadge?.visibility = View.VISIBLE
            // latestSeenPoemId now holds the newest id, so a later tap on the hot item saves this
            // id and the next page starts counting from it.
            latestSeenPoemId = lastPoemId
        }
    }
}
