/*
 * Lets the user pick a start and end date to filter a search and reports them to a listener. A
 * single spinner date picker dialog serves both date fields, and the isPickingStart flag, set by
 * whichever field was tapped, decides which side a picked date fills. Each pick is kept as a
 * dd/MM/yyyy display text and a yyyy-MM-dd backend value, plus its year and month for the ordering
 * checks. Apply refuses empty or reversed dates with a toast; otherwise it hands all four strings
 * to the OnFilterApplyListener and dismisses.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.showShortToast

class SearchConfigSheet : BottomSheetDialogFragment() {
    private lateinit var closeBTN: ImageView
    private lateinit var startDateTv: TextView
    private lateinit var endDateTv: TextView
    private lateinit var applyFiltersButton: Button
    /**
     * Backend-format dates, yyyy-MM-dd, null until picked; the apply check compares them as text.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * True while the shared picker is filling the start date, false for the end date; each field
     * sets it before opening the dialog.
     */
    private var isPickingStart: Boolean = false
    private var filterApplyListener: OnFilterApplyListener? = null
    /**
     * Months are stored zero-based, exactly as the picker reports them, so January is 0.
     */
    private var startMonth: Int = 0
    private var endMonth: Int = 0
    private var startYear: Int = 0
    private var endYear: Int = 0
    /**
     * Display texts live on the fragment rather than the view, so they survive view recreation and
     * are restored in onCreateView.
     */
    private var startDateText: String? = null
    private var endDateText: String? = null

    /**
     * Scans the back stack linearly for an entry whose name equals the given one; it returns false
     * on an empty stack.
     */
    private fun hasBackStackEntry(fm: FragmentManager, name: String?): Boolean {
        for (i in 0 until fm.backStackEntryCount) {
            if (name == fm.getBackStackEntryAt(i).name) {
                return true
            }
        }

        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(
                R.layout.bottom_sheet_own_user_poem_search_config,
                container,
                false
            )
        closeBTN  = view.findViewById(R.id.close_button)
        startDateTv = view.findViewById(R.id.startDateTv)
        endDateTv = view.findViewById(R.id.endDateTv)
        applyFiltersButton = view.findViewById(R.id.applyFiltersButton)

        // Restores earlier picks when the view is recreated on the same instance; both the text
        // and the backend value must be present.
        if (startDateText != null && startDate != null) {
            startDateTv.text  = startDateText
        }

        if(endDateText != null && endDate != null) {
            endDateTv.text = endDateText
        }

        val spinnerDatePickerDialogBuilder = SpinnerDatePickerDialogBuilder()
        spinnerDatePickerDialogBuilder
            .context(this.requireContext())
            .callback(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker,
                    year: Int,
                    monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    // The picker's month is zero-based, hence the +1; for example day 15 with
                    // monthOfYear 10 in 2021 gives "15/11/2021" for display and "2021-11-15" for
                    // the backend.
                    val readableDate: String =
                        String.format(
                            "%s/%s/%s",
                            AppUtils.padTwoDigits(dayOfMonth),
                            AppUtils.padTwoDigits(monthOfYear + 1),
                            year
                        )
                    val backendDate: String = String.format(
                        "%s-%s-%s",
                        year,
                        AppUtils.padTwoDigits(monthOfYear + 1),
                        AppUtils.padTwoDigits(dayOfMonth)
                    )
                    // Writes into the side chosen by the last tapped field, updating its month,
                    // year, both strings and the visible label together.
                    if (isPickingStart) {
                        startMonth = monthOfYear
                        startYear = year
                        startDate = backendDate
                        startDateText = readableDate
                        startDateTv.text = startDateText
                    } else {
                        endMonth = monthOfYear
                        endYear = year
                        endDate = backendDate
                        endDateText = readableDate
                        endDateTv.text = endDateText
                    }
                }
            })
            .showTitle(true)
            .spinnerTheme(R.style.NumberPickerStyle)
            .minDate(2019, 0, 1)
            .maxDate(2050, 0, 1)
            .defaultDate(2018, 0, 1)

        // Built once per view creation and shared by both fields; only isPickingStart tells the
        // callback which side to fill.
        val spinnerDatePickerDialog = spinnerDatePickerDialogBuilder.build()
        startDateTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                isPickingStart = true
                // The isShowing check prevents a second show from rapid taps, though the flag set
                // above still changes which side will be filled.
                if (!spinnerDatePickerDialog.isShowing) {
                    spinnerDatePickerDialog.show()
                }
            }
        })

        endDateTv.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                isPickingStart = false
                if (!spinnerDatePickerDialog.isShowing) {
                    spinnerDatePickerDialog.show()
                }
            }
        })

        applyFiltersButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Checks run in order (start present, end present, year, month, full date), and
                // the first failure shows its toast and stops.
                if ((startDate == null || startDate!!.isEmpty())) {
                    requireContext().showShortToast("Data de início não pode estar vazia.")
                    return
                }

                if ((endDate == null || endDate!!.isEmpty())) {
                    requireContext().showShortToast("Data de término não pode estar vazia.")
                    return
                }

                // Ordering is checked by year, then month, then the whole date, so an end day earlier
                // than the start day in the same month is refused too.
                if (startYear > endYear) {
                    requireContext().showShortToast("Ano de início não pode ser maior que o de término.")
                    return
                }

                if (startYear == endYear && startMonth > endMonth) {
                    requireContext().showShortToast("Mês de início não pode ser maior  que o de término.")
                    return
                }

                // Both dates are yyyy-MM-dd, so they compare as text.
                if (startDate!! > endDate!!) {
                    requireContext().showShortToast("Dia de início não pode ser maior que o de término.")
                    return
                }
                // Display texts come first, then backend values; with no listener registered the
                // sheet simply dismisses.
                filterApplyListener?.onFilterApply(startDateText, endDateText, startDate, endDate)
                dismiss()
            }
        })

        closeBTN.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        onCancel(dialog!!)
        dialog?.setOnShowListener(SearchExpandOnShowListener)
        return view
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    fun setOnFilterApplyListener(filterApplyListener: OnFilterApplyListener){
        this.filterApplyListener = filterApplyListener
    }

    fun dismissSheet() {
        // Unlike dismiss, this does not throw when the fragment's state has already been saved.
        dismissAllowingStateLoss()
    }

    /**
     * Receives both dates in both formats; the readable values are dd/MM/yyyy and the backend
     * values yyyy-MM-dd.
     */
    interface OnFilterApplyListener {
        fun onFilterApply(
            startDateReadable: String?,
            endDateReadable: String?,
            startDateBackend: String?,
            endDateBackend: String?
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        dismissAllowingStateLoss()
    }

    // Pops an existing back-stack entry with the same tag instead of showing the sheet again
    fun showSafely(manager: FragmentManager?, tag: String?) {
        // Nothing happens once state is saved or the fragment is being removed, since showing then
        // would fail; manager and tag must be non-null or the !! throws.
        if (!isStateSaved && !isRemoving) {
            if (hasBackStackEntry(manager!!, tag!!)) {
                // Flag 0 pops only the entries above the named one, leaving that entry on the
                // stack.
                manager.popBackStack(tag, 0)
            } else {
                show(manager, tag)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns a fresh sheet with no arguments, no dates and no listener.
     */
    companion object SearchConfigFactory {
        fun getInstance(): SearchConfigSheet {
            return SearchConfigSheet();
        }
    }
}
