/*
 * Gives each view id the Kotlin screens look up a fixed name, copied from the generated R class
 * when the object is first used. The values are plain ints, so they can be used anywhere an R.id
 * is. Several names hold the same int, which is what makes the aliases work. Names that differ
 * only in case style, such as recycler_view and recyclerView, point to different resources.
 */
package ixveria.com.br.meupoema

/**
 * View ids that the Kotlin code looks up through ViewIds instead of R.id directly.
 * Each entry is the R.id of the same name, except three aliases that name a view which has
 * another id in its layout:
 *  - draftPoemEditText    -> R.id.draft_poem_edit_text (activity_draft_writer: the one poem editor)
 *  - error_view           -> R.id.errorView (fragment_hotpoems, shared with HotPoemsFragment)
 *  - swipe_refresh_layout -> R.id.swipe     (fragment_hotpoems, shared with HotPoemsFragment)
 * Plain vals (not const): R ids are not compile-time constants for every build.
 */
object ViewIds {
    @JvmField val alignmentButton = R.id.alignmentButton
    @JvmField val alreadyHaveCodeButton = R.id.alreadyHaveCodeButton
    @JvmField val audio_button = R.id.audio_button
    @JvmField val audio_container = R.id.audio_container
    @JvmField val btn_report_poem = R.id.btn_report_poem
    @JvmField val card_poem_text = R.id.card_poem_text
    @JvmField val card_poem_title = R.id.card_poem_title
    @JvmField val category_picker = R.id.category_picker
    @JvmField val categoryLayoutContainer = R.id.categoryLayoutContainer
    @JvmField val centered_progress_bar = R.id.centered_progress_bar
    @JvmField val character_count_text_view = R.id.character_count_text_view
    @JvmField val close_button = R.id.close_button
    @JvmField val codeInput = R.id.codeInput
    @JvmField val commentEditText = R.id.commentEditText
    @JvmField val commentInputInclude = R.id.commentInputInclude
    @JvmField val compose_poem_edit_text = R.id.compose_poem_edit_text
    @JvmField val compose_poem_title = R.id.compose_poem_title
    @JvmField val confirmCodeButton = R.id.confirmCodeButton
    @JvmField val cropImageView = R.id.cropImageView
    @JvmField val delete_progress_bar_mask = R.id.delete_progress_bar_mask
    /**
     * The alias compiles only while the layout still declares draft_poem_edit_text. If that id is
     * renamed or removed, R.id no longer has the name and this line stops building.
     */
    @JvmField val draftPoemEditText = R.id.draft_poem_edit_text
    @JvmField val edit_text_comment = R.id.edit_text_comment
    @JvmField val edit_text_description = R.id.edit_text_description
    @JvmField val editProfileImageCropSaveButton = R.id.editProfileImageCropSaveButton
    @JvmField val email_input = R.id.email_input
    @JvmField val emailInput = R.id.emailInput
    @JvmField val empty_list_content = R.id.empty_list_content
    @JvmField val emptyResultTv = R.id.emptyResultTv
    /**
     * error_view and errorView hold the same int, so a lookup by either name returns the same
     * view, and the two cannot be told apart by value.
     */
    @JvmField val error_view = R.id.errorView
    @JvmField val errorView = R.id.errorView
    @JvmField val filterSpinner = R.id.filterSpinner
    @JvmField val fulano_user_name = R.id.fulano_user_name
    @JvmField val homePoemList = R.id.homePoemList
    @JvmField val homeWelcomeText = R.id.homeWelcomeText
    @JvmField val imgEmptyRecyclerview = R.id.imgEmptyRecyclerview
    @JvmField val iv_close = R.id.iv_close
    @JvmField val layoutInfoDraft = R.id.layoutInfoDraft
    @JvmField val listBottomLoader = R.id.listBottomLoader
    @JvmField val login_button = R.id.login_button
    @JvmField val loginButton = R.id.loginButton
    @JvmField val mention_container = R.id.mention_container
    @JvmField val move_poem_align = R.id.move_poem_align
    /**
     * my_view_pager and myViewPager are two separate ids. A layout that declares only one of them
     * gives null from findViewById with the other.
     */
    @JvmField val my_view_pager = R.id.my_view_pager
    @JvmField val myViewPager = R.id.myViewPager
    @JvmField val nextButton = R.id.nextButton
    @JvmField val no_result_text_view = R.id.no_result_text_view
    @JvmField val password_input = R.id.password_input
    @JvmField val passwordConfirmInput = R.id.passwordConfirmInput
    @JvmField val passwordInput = R.id.passwordInput
    @JvmField val play_button = R.id.play_button
    @JvmField val profile_picture_view = R.id.profile_picture_view
    @JvmField val profileSugestions = R.id.profileSugestions
    @JvmField val profileSugestionsContainer = R.id.profileSugestionsContainer
    @JvmField val progressBar = R.id.progressBar
    /**
     * recycler_view and recyclerView are distinct resources, unlike the aliases. Using the wrong
     * one finds nothing in a layout that declares only the other.
     */
    @JvmField val recycler_view = R.id.recycler_view
    @JvmField val recyclerView = R.id.recyclerView
    @JvmField val registerButton = R.id.registerButton
    @JvmField val resendCodeButton = R.id.resendCodeButton
    @JvmField val reset_password_button = R.id.reset_password_button
    @JvmField val scrollView = R.id.scrollView
    @JvmField val search_view = R.id.search_view
    @JvmField val send_button = R.id.send_button
    @JvmField val sendCodeButton = R.id.sendCodeButton
    @JvmField val simple_error_view = R.id.simple_error_view
    @JvmField val simpleErrorViewBottomList = R.id.simpleErrorViewBottomList
    @JvmField val submitButton = R.id.submitButton
    /**
     * swipe_refresh_layout resolves to R.id.swipe. It is not the same id as
     * swipe_to_refresh_layout or swipeToRefreshView on the next lines, which are two more separate
     * ids.
     */
    @JvmField val swipe_refresh_layout = R.id.swipe
    @JvmField val swipe_to_refresh_layout = R.id.swipe_to_refresh_layout
    @JvmField val swipeToRefreshView = R.id.swipeToRefreshView
    @JvmField val tab_layout = R.id.tab_layout
    @JvmField val tabLayout = R.id.tabLayout
    @JvmField val text_button = R.id.text_button
    @JvmField val title = R.id.title
    @JvmField val title_tv = R.id.title_tv
    @JvmField val usernameInfoTv = R.id.usernameInfoTv
    @JvmField val usernameInput = R.id.usernameInput
    @JvmField val usernameInputWrap = R.id.usernameInputWrap
    /**
     * ViewCommentsActivity looks this view up through R.id.view_comments_swipe_to_refresh_layout
     * directly. This entry holds that same value.
     */
    @JvmField val view_comments_swipe_to_refresh_layout = R.id.view_comments_swipe_to_refresh_layout
    @JvmField val welcomeImage = R.id.welcomeImage
}
