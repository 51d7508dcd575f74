/*
 * Centralizes screen navigation. Each function builds an explicit Intent for one activity,
 * attaches extras under fixed keys such as "poemObject", "commentObject" and "profileId", and
 * either starts it plainly or starts it for a result. Many launches set FLAG_ACTIVITY_SINGLE_TOP
 * so that reopening a screen already at the top reuses that instance. It also builds the
 * poem-removal confirmation dialog, whose private listeners pass the positive choice on to a
 * PoemLikeController.
 */
package ixveria.com.br.meupoema.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import ixveria.com.br.meupoema.AnnualRetrospectiveActivity
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.AchievementsAndCreditsActivity
import ixveria.com.br.meupoema.activities.CommunityPoolActivity
import ixveria.com.br.meupoema.activities.ComposeAudioPoemActivity
import ixveria.com.br.meupoema.activities.DraftsActivity
import ixveria.com.br.meupoema.activities.EditCommentActivity
import ixveria.com.br.meupoema.activities.EditCommentReplyActivity
import ixveria.com.br.meupoema.activities.EditPoemActivity
import ixveria.com.br.meupoema.activities.EditProfileActivity
import ixveria.com.br.meupoema.activities.HotPoemsActivity
import ixveria.com.br.meupoema.activities.NotificationPoolViewActivity
import ixveria.com.br.meupoema.activities.PoemPublishedSuccessActivity
import ixveria.com.br.meupoema.activities.ReportPoemActivity
import ixveria.com.br.meupoema.activities.SavedAudioFilesActivity
import ixveria.com.br.meupoema.activities.SettingsActivity
import ixveria.com.br.meupoema.activities.TermsAndConditionsActivity
import ixveria.com.br.meupoema.activities.ViewAudioPoemActivity
import ixveria.com.br.meupoema.activities.ViewCommentRepliesActivity
import ixveria.com.br.meupoema.activities.ViewCommentsActivity
import ixveria.com.br.meupoema.activities.ViewLikedPoemsActivity
import ixveria.com.br.meupoema.activities.ViewPoemActivity
import ixveria.com.br.meupoema.activities.ViewPublicNotificationActivity
import ixveria.com.br.meupoema.activities.profile.OwnUserPoemSearchActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.activities.search.MultiSearchActivity
import ixveria.com.br.meupoema.activities.text_compose.ComposeActivity
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.models.PublicNotification
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply

/**
 * Stateless singleton: every function takes the Context, Activity or Fragment to launch from, so
 * no references are held between calls.
 */
object Navigator {

    /**
     * Launches EditPoemActivity through ActivityCompat, so the outcome comes back to this
     * activity's onActivityResult under requestCode; the poem travels as the "poemObject" extra.
     */
    fun openEditPoem(activity: Activity, poemObject: Poem, requestCode: Int) {
        val editPoemActivityIntent = Intent(activity, EditPoemActivity::class.java)
        editPoemActivityIntent.putExtra("poemObject", poemObject)
        ActivityCompat.startActivityForResult(activity, editPoemActivityIntent, requestCode, null)
    }

    /**
     * Fragment variant. Starting from the fragment routes the result to the fragment's own
     * onActivityResult, with the same "poemObject" extra and a caller-chosen requestCode.
     */
    fun openEditPoemForResult(fragment: Fragment, poemObject: Poem, requestCode: Int) {
        val editPoemActivityIntent = Intent(fragment.context, EditPoemActivity::class.java)
        editPoemActivityIntent.putExtra("poemObject", poemObject)
        fragment.startActivityForResult(editPoemActivityIntent, requestCode, null)
    }

    /**
     * Plain launch with no flags; nothing is returned to the caller.
     */
    fun openReportPoem(context: Context, poemObject: Poem) {
        val reportPoemActivityIntent = Intent(context, ReportPoemActivity::class.java)
        reportPoemActivityIntent.putExtra("poemObject", poemObject)
        context.startActivity(reportPoemActivityIntent)
    }

    /**
     * Asks for confirmation before deletion. Only the positive button acts, calling removePoem on
     * controller, so with a null controller the dialog removes nothing.
     */
    fun confirmPoemDeletion(context: Context, poem: Poem, controller: PoemLikeController?) {
        val alertDialogBuilder = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.Remover_poema))
            setMessage(context.getString(R.string.remove_poema_message_alert))
            setPositiveButton(context.getString(R.string.remover), PoemDeleteClickListener(controller, poem))
            setNegativeButton(R.string.cancelar, NoOpClickListener)
        }

        alertDialogBuilder.create()
        alertDialogBuilder.show()
    }

    fun openAchievements(context: Context) {
        Intent(context, AchievementsAndCreditsActivity::class.java).apply {
            // Assigning flags replaces any existing ones with FLAG_ACTIVITY_SINGLE_TOP. If this
            // screen is already on top of the task, the existing instance receives the intent
            // through onNewIntent instead of a second copy being created. The same pattern repeats
            // in the launchers below.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openComposeAudioPoem(context: Context) {
        Intent(context, ComposeAudioPoemActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openCommunityPool(context: Context) {
        Intent(context, CommunityPoolActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openCompose(context: Context) {
        Intent(context, ComposeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openSettings(context: Context) {
        Intent(context, SettingsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openDrafts(context: Context) {
        Intent(context, DraftsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    /**
     * Uses the fixed request code 166 and the "commentObject" key, both shared with
     * openEditCommentReply, so a caller's onActivityResult sees the same code for either edit.
     */
    fun openEditComment(activity: Activity, commentObject: Comment?) {
        Intent(activity, EditCommentActivity::class.java).apply {
            putExtra("commentObject", commentObject)
            ActivityCompat.startActivityForResult(activity, this, 166, null)
        }
    }

    /**
     * Combines SINGLE_TOP with a result request: profileId goes as an Int extra, and the result
     * returns under requestCode.
     */
    fun openEditProfile(activity: Activity, profileId: Int, requestCode: Int) {
        Intent(activity, EditProfileActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("profileId", profileId)
            ActivityCompat.startActivityForResult(activity, this, requestCode, null)
        }
    }

    fun openNotificationPool(context: Context) {
        Intent(context, NotificationPoolViewActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    /**
     * Same SINGLE_TOP launch as the simple screens, with profileId added as an Int extra.
     */
    fun openOwnPoemSearch(context: Context, profileId: Int) {
        Intent(context, OwnUserPoemSearchActivity::class.java).apply {
            putExtra("profileId", profileId)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    /**
     * clearTop only decides whether SINGLE_TOP is set; when it is false the intent carries no
     * flags and the default launch behavior applies.
     */
    fun openProfile(context: Context, profileId: Int, clearTop: Boolean) {
        Intent(context, ProfileActivity::class.java).apply {
            putExtra("profileId", profileId)
            if (clearTop) flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openSavedAudioFiles(context: Context) {
        Intent(context, SavedAudioFilesActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openTermsAndConditions(context: Context) {
        Intent(context, TermsAndConditionsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openHotPoems(context: Context) {
        Intent(context, HotPoemsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    /**
     * Unlike most screens here, this one is launched with no flags.
     */
    fun openPoemPublishedSuccess(context: Context) {
        context.startActivity(Intent(context, PoemPublishedSuccessActivity::class.java))
    }

    fun openMultiSearch(context: Context) {
        Intent(context, MultiSearchActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openAudioPoem(activity: Activity, poemObject: Poem, requestCode: Int) {
        Intent(activity, ViewAudioPoemActivity::class.java).apply {
            putExtra("poemObject", poemObject)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            activity.startActivity(this)
        }
    }

    /**
     * Results return under request code 1. isFromNotification defaults to false and is written as
     * an extra on every call.
     */
    fun openCommentReplies(activity: Activity, comment: Comment?, isFromNotification: Boolean = false) {
        Intent(activity, ViewCommentRepliesActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("commentObject", comment)
            putExtra("isFromNotification", isFromNotification)
            ActivityCompat.startActivityForResult(activity, this, 1, null)
        }
    }

    /**
     * The owner's notification token is sent as a separate extra; when ownerData is null the safe
     * call yields null, and that null is what gets stored.
     */
    fun openComments(context: Context, poemObject: Poem) {
        Intent(context, ViewCommentsActivity::class.java).apply {
            putExtra("poemOwnerNotificationDeviceId", poemObject.ownerData?.notificationToken)
            putExtra("poemObject", poemObject)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    fun openLikedPoems(context: Context) {
        Intent(context, ViewLikedPoemsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    /**
     * poemObject may be null and is put as-is, while notificationSenderUserData is always
     * supplied.
     */
    fun openPoem(context: Context, poemObject: Poem?, notificationSenderUserData: SessionUser) {
        Intent(context, ViewPoemActivity::class.java).apply {
            putExtra("poemObject", poemObject)
            putExtra("notificationSenderUserData", notificationSenderUserData)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(this)
        }
    }

    /**
     * Passes a new PublicNotification built from data's admProfileImg, admName, title, body and
     * date, rather than data itself; no launch flags are set.
     */
    fun openPublicNotification(context: Context, data: PublicNotification) {
        Intent(context, ViewPublicNotificationActivity::class.java).apply {
            val notificationData = PublicNotification(
                data.admProfileImg,
                data.admName,
                data.title,
                data.body,
                data.date
            )
            putExtra("publicNotificationData", notificationData)
            context.startActivity(this)
        }
    }

    fun openAnnualRetrospective(activity: Activity) {
        activity.startActivity(Intent(activity, AnnualRetrospectiveActivity::class.java))
    }

    /**
     * Sends the reply under the same "commentObject" key used for comments and with request code
     * 166, the same as openEditComment.
     */
    fun openEditCommentReply(activity: Activity, commentReply: CommentReply?) {
        Intent(activity, EditCommentReplyActivity::class.java).apply {
            putExtra("commentObject", commentReply)
            ActivityCompat.startActivityForResult(activity, this, 166, null)
        }
    }

    /**
     * Positive-button handler for confirmPoemDeletion. It keeps the poem and controller captured
     * when the dialog was built and ignores which dialog or button fired.
     */
    private class PoemDeleteClickListener(
        private val controller: PoemLikeController?,
        private val poem: Poem
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            controller?.removePoem(poem)
        }
    }

    /**
     * One stateless instance serves as the cancel handler for every confirmation dialog this
     * object builds.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Nothing to do; the dialog closes on its own.
        }
    }
}
