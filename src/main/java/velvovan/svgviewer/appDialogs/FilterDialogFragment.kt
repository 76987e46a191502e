package velvovan.svgviewer.appDialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import velvovan.svgviewer.R
import velvovan.svgviewer.preferences.SvgFileOptionPreferences

/**
 * Lets the user sort files newest or oldest first. The host activity is the listener.
 */
class FilterDialogFragment : DialogFragment() {

    interface OnFilterSelectedListener {
        fun onFilterSelected(isDesc: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preferences = SvgFileOptionPreferences.newInstance(requireContext())
        val items = arrayOf(getString(R.string.svg_converter_newest_first), getString(R.string.svg_converter_oldest_first))
        // ascFilter true sorts the newest first (item 0).
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.sort_recent_items_by_name)
            .setSingleChoiceItems(items, if (preferences.ascFilter) 0 else 1) { dialog, which ->
                // Stored before the listener runs, since the activity sorts by the stored value.
                preferences.ascFilter = which == 0
                (activity as? OnFilterSelectedListener)?.onFilterSelected(which == 1)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
