/*
 * Shows testimonials as cards with the owner's name and nickname, the text, a network-loaded
 * avatar and a relative age in days. Avatars load through Volley's NetworkImageView using one
 * ImageLoader built on the shared request queue. Tapping an avatar asks TestimonialsActivity to
 * open the owner's profile when that activity is the host. The options button is shown, and wired
 * to a popup menu, only for testimonials owned by the current session.
 */
package ixveria.com.br.meupoema.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.activities.TestimonialsActivity;
import ixveria.com.br.meupoema.models.Testimonial;
import ixveria.com.br.meupoema.network.NetworkManager;

public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.TestimonialViewHolder> {
    private final Context context;
    /**
     * Kept by reference; this adapter never changes it, so the caller owns every update and
     * notification.
     */
    private final List<Testimonial> testimonials;
    /**
     * One loader shared by all rows so every avatar request goes through the same queue.
     */
    private final ImageLoader imageLoader;

    static class TestimonialViewHolder extends RecyclerView.ViewHolder {

        final NetworkImageView avatar;
        final TextView commentText;
        final TextView dateText;
        final ImageView optionsMenu;
        final TextView nameText;

        TestimonialViewHolder(View itemView, Context context) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.card_profile_img);
            this.nameText = itemView.findViewById(R.id.card_user_name);
            this.dateText = itemView.findViewById(R.id.card_poem_date);
            this.commentText = itemView.findViewById(R.id.card_comment_text);
            this.optionsMenu = itemView.findViewById(R.id.option_menu);
        }
    }

    public TestimonialAdapter(Context context, List<Testimonial> testimonials) {
        this.context = context;
        this.testimonials = testimonials;
        // Loads the avatars through the app's request queue; decoded images are not cached.
        this.imageLoader = new ImageLoader(NetworkManager.getInstance(context).getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        });
    }

    private void openOwnerProfile(Testimonial testimonial, View v) {
        // Avatar taps from any other host Context are ignored.
        if (this.context instanceof TestimonialsActivity) {
            ((TestimonialsActivity) this.context).openProfile(testimonial.getOwnerId());
        }
    }

    private void showOptionsMenu(Testimonial testimonial, TestimonialViewHolder holder, View v) {
        // Repeats the ownership check so the popup can only open for the session's own
        // testimonial.
        if (testimonial.isSessionIsOwner() == true) {
            PopupMenu popup = new PopupMenu(this.context, holder.optionsMenu);
            popup.inflate(R.menu.poem_comment_option_menu);
            popup.setOnMenuItemClickListener(item -> {
                item.getItemId();
                return false;
            });
            popup.show();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(final TestimonialViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Testimonial testimonial = this.testimonials.get(position);
        holder.nameText.setText(testimonial.getOwnerName() + " ( " + testimonial.getOwnerNickname() + " )");
        holder.commentText.setText(testimonial.getText());
        String profilePicture;
        // The owner's picture, or the default one when there is none.
        if (testimonial.getProfilePicture() != null) {
            profilePicture = testimonial.getProfilePicture();
        } else {
            profilePicture = this.context.getString(R.string.default_profile_pic_url);
        }
        holder.avatar.setImageUrl(profilePicture, imageLoader);
        holder.avatar.setOnClickListener(v -> openOwnerProfile(testimonial, v));

        // Picks the wording by day count: 3 gives "3" plus the plural suffix, 1 gives "1" plus the
        // singular suffix, and 0 or less gives the "today" string.
        String dtPassed = testimonial.getDaysPassed() > 1 ? testimonial.getDaysPassed() + this.context.getResources().getString(R.string.days_passed_end_plural) :
                testimonial.getDaysPassed() == 1 ? testimonial.getDaysPassed() + this.context.getResources().getString(R.string.days_passed_end_singular) :
                this.context.getResources().getString(R.string.days_passed_today);

        holder.dateText.setText(dtPassed);

        // Visibility is set on every bind so a recycled row that showed an owner's button hides it
        // for someone else's testimonial.
        holder.optionsMenu.setVisibility(testimonial.isSessionIsOwner() == true ? View.VISIBLE : View.GONE);
        // Non-owner rows keep whatever listener the recycled view had, but the button is GONE, so
        // it cannot be tapped.
        if (testimonial.isSessionIsOwner() == true) {
            holder.optionsMenu.setOnClickListener(v -> showOptionsMenu(testimonial, holder, v));
        }
    }

    @Override
    public TestimonialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new TestimonialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_testimonials_a, parent, false), parent.getContext());
    }

    @Override
    public int getItemCount() {
        return this.testimonials.size();
    }
}
