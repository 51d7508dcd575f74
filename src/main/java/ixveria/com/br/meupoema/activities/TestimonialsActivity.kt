/*
 * Sets up a vertical list of testimonials with TestimonialAdapter. It also offers openProfile,
 * which the adapter calls with this activity.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.TestimonialAdapter
import ixveria.com.br.meupoema.models.Testimonial
import ixveria.com.br.meupoema.util.Navigator

/**
 * Lists testimonials with TestimonialAdapter, which opens an author's profile through openProfile.
 */
class TestimonialsActivity : AppCompatActivity() {

    private val testimonials = ArrayList<Testimonial>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_testimonials)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // A LinearLayoutManager with default settings gives a vertical list, top to bottom.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TestimonialAdapter(this, testimonials)
    }

    fun openProfile(ownerId: Int) {
        // Public so the adapter, which holds this activity, can open an author's profile by owner
        // id.
        Navigator.openProfile(this, ownerId, true)
    }
}
