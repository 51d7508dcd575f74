/*
 * Shows a user's profile summary in a bottom sheet, built from a ProfileData passed in the
 * fragment arguments under the key "data". onCreateView inflates the layout and binds the views.
 * It loads the cover and avatar through Glide, with the default drawables as both placeholder and
 * error image. It then fills in the name and counters, wires the close and view-profile buttons,
 * and registers ProfileExpandOnShowListener so the dialog opens expanded.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.hdodenhof.circleimageview.CircleImageView
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.UserAgentProvider

class ProfileSheet : BottomSheetDialogFragment() {
    private lateinit var closeBTN: ImageView
    private lateinit var profileCoverIV: ImageView
    private lateinit var profilePictureIV: CircleImageView
    private lateinit var profileNameTV: TextView
    private lateinit var poemsCountTV: TextView
    private lateinit var followingCountTV: TextView
    private lateinit var followersCountTV: TextView
    private lateinit var viewProfileBTN: Button


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(
                R.layout.bottom_sheet_profile,
                container,
                false
            )

        closeBTN = view.findViewById(R.id.close_button)
        profilePictureIV = view.findViewById(R.id.profile_img)
        profileCoverIV  = view.findViewById(R.id.cover_img)
        profileNameTV = view.findViewById(R.id.profile_user_name)
        poemsCountTV = view.findViewById(R.id.profile_poem_count_label)
        followingCountTV = view.findViewById(R.id.following_count_text_view)
        followersCountTV = view.findViewById(R.id.followers_count_text_view)
        viewProfileBTN = view.findViewById(R.id.view_profile_button)

        // The arguments must hold a ProfileData under "data"; if the arguments or the entry are
        // missing, casting null to the non-null ProfileData type throws, so callers must set it
        // before showing the sheet.
        val data: ProfileData = arguments?.get("data") as ProfileData
        closeBTN.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })

        GlideApp.with(this)
            .load(UserAgentProvider.toGlideUrl(data.coverPicture))
            .placeholder(R.drawable.default_cover)
            .error(R.drawable.default_cover)
            .into(profileCoverIV)

        GlideApp.with(this)
            .load(UserAgentProvider.toGlideUrl(data.profilePicture))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .override(resources.getInteger(R.integer.default_profile_picture_size))
            .into(profilePictureIV)

        // For a name N and nickname K this yields "N ( K ) ", including the trailing space.
        profileNameTV.text = String.format("%s ( %s ) ", data.name, data.nickname)

        // Only counts above one use the plural string; 0 and 1 both take the singular form, e.g. 2
        // gives the plural and 1 the singular.
        if (data.poemCount.toInt() > 1) {
            poemsCountTV.text = getString(R.string.Escreveu_dynamic_poemas, data.poemCount.toString())
        }
        else {
            poemsCountTV.text = getString(R.string.Escreveu_dynamic_poema, data.poemCount.toString())
        }


        followersCountTV.text = (data.followersCount).toString()
        followingCountTV.text = (data.followingCount).toString()

        viewProfileBTN.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // requireActivity throws if the fragment is no longer attached when the button is
                // tapped.
                Navigator.openProfile(requireActivity(), data.id, true);
            }
        })


        onCancel(dialog!!)
        // Set here, before the fragment shows the dialog, so the listener is in place when the
        // show event fires.
        dialog?.setOnShowListener(ProfileExpandOnShowListener)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
