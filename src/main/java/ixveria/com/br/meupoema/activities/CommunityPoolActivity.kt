/*
 * Lists communities in a RecyclerView and opens CommunityActivity for the tapped one. The list is
 * filled in onCreate with a single Community built in place, owned by the session user, and no
 * loading step fills it further. bindViews must run before setupRecyclerView because the lateinit
 * views are read there. Swipe-to-refresh does nothing, while the retry button and the create menu
 * item only show toasts.
 */
package ixveria.com.br.meupoema.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.CommunityAdapter
import ixveria.com.br.meupoema.listeners.ItemSelectListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Community

class CommunityPoolActivity : AppCompatActivity(), View.OnClickListener, ItemSelectListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var communityAdapter: CommunityAdapter
    /**
     * Running total of vertical scroll in pixels, increased by each dy passed to onScrolled.
     */
    private var scrollOffset: Int = 0
    /**
     * Passed by reference to CommunityAdapter, so it is the adapter's data source.
     */
    private val communities = ArrayList<Any?>()
    private lateinit var tryAgainButton: Button
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_pool)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val communityTest = Community()
        communityTest.profilePictureUrl = "http://app.example/users/Sample.User/profilePicture.jpg"
        communityTest.name = "Eu amo minha filha Hinata!"
        communityTest.bio = "Para todos que tem uma filha chamada Hinata ou apenas apreciam o nome / cultura Japonesa."
        communityTest.privacity = "private"
        communityTest.createdAtMoment = "23 fevereiro 2018"
        communityTest.memberCount = 999
        communityTest.topicCount = 6
        // The owner is the session user, which can be null when nobody is logged in.
        communityTest.ownerData = UserSession.getInstance().getLoggedUser(this)

        communities.add(communityTest)

        // Must come first: setupRecyclerView reads the lateinit views and would throw
        // UninitializedPropertyAccessException otherwise.
        bindViews()

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        swipeRefreshLayout.setOnRefreshListener(NoOpRefreshListener())
        tryAgainButton.setOnClickListener(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollOffset += dy

                val linearLayout = recyclerView.layoutManager as LinearLayoutManager?
                if (linearLayout != null) {

                    linearLayout.childCount

                    linearLayout.itemCount

                    linearLayout.findFirstVisibleItemPosition()
                }
            }
        })

        // The activity is passed as ItemSelectListener, so taps on a row arrive in onItemSelected.
        communityAdapter = CommunityAdapter(this, communities, this)
        recyclerView.adapter = communityAdapter
    }

    private fun bindViews() {
        findViewById<ProgressBar>(R.id.centered_progress_bar)
        tryAgainButton = findViewById(R.id.try_again_button)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh_layout)
        recyclerView = findViewById(R.id.recycler_view)
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes a CommunityActivity already on top receive this intent
     * instead of a new instance being started.
     */
    override fun onItemSelected(community: Community) {
        val intent = Intent(this, CommunityActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("community", community)
        startActivity(intent)
    }

    override fun onClick(v: View?) {
        // The !! throws if a null view is passed.
        when(v!!.id){
            R.id.try_again_button -> {
                Toast.makeText(this,"hello",Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Checked separately from home, and the superclass result is returned in every case.
        if(item.itemId == R.id.act_create) {
            Toast.makeText(this,"Criar",Toast.LENGTH_SHORT).show()
        }
        return super.onOptionsItemSelected(item)
    }
}
