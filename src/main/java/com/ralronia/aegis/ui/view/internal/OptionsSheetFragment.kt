/*
 * Shows a list of choices in a bottom sheet and reports the tapped one to a PlaybackListener.
 * newInstance packs a sheet type, an optional selected-index string and a serializable list into
 * the arguments, and onViewCreated reads them back into fields. OptionsAdapter renders each row
 * according to the sheet type. A tap passes the item, its position and the sheet type to the
 * callback and then dismisses the sheet. setActionCallBack must be called before a tap, and
 * onDestroyView clears the callback.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.audio.PlaybackListener
import com.ralronia.aegis.core.binding.BottomSheetDialogBinding
import com.ralronia.aegis.core.binding.BottomSheetListItemBinding
import com.ralronia.aegis.core.config.PlayerUtils
import com.ralronia.aegis.media.Chapter

class OptionsSheetFragment : BottomSheetDialogFragment() {

    private var recyclerView: RecyclerView? = null
    private var actionCallBack: PlaybackListener? = null
    /**
     * Decides how rows bind: 1 takes Float values, 2 takes Chapter items, 3 and 6 take TrackItem
     * values, and 4 and 5 take setting-key strings.
     */
    private var viewType: Int? = null
    /**
     * Position of the current choice, written as a decimal string. It is read only for types 1, 3
     * and 6 to show the check icon, and a non-numeric value makes Integer.valueOf throw.
     */
    private var args: String? = null
    private var list: ArrayList<*>? = null
    private var binding: BottomSheetDialogBinding? = null

    // Limits the sheet to 60% of the screen width
    private fun adjustSheetWidth(dialogInterface: DialogInterface) {
        // The cast holds because this runs only as the show listener of the BottomSheetDialog
        // built in onCreateDialog.
        val dialog = dialogInterface as BottomSheetDialog
        val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        val layoutParams = bottomSheet.layoutParams
        // On a screen 1080 px wide, the width becomes (1080 * 0.6).toInt() = 648 px.
        layoutParams.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
        bottomSheet.layoutParams = layoutParams
    }

    fun setActionCallBack(actionCallBack: PlaybackListener) {
        this.actionCallBack = actionCallBack
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        binding = BottomSheetDialogBinding.inflate(inflater, container, false)
        // Takes the layout direction of the activity window's decor view, mapped through
        // PlayerUtils.resolveCustomInt.
        val layoutDirection = PlayerUtils.resolveCustomInt(requireContext(), requireActivity().window.decorView.layoutDirection)
        binding?.root?.setBackgroundResource(R.drawable.vdo_rounded_dialog)
        binding?.root?.layoutDirection = layoutDirection
        // The !! cannot fail because binding was assigned just above.
        return binding?.root!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewType = arguments?.getInt("view_type")
        args = arguments?.getString("args")
        // newInstance always puts a list; if the key is missing, this cast throws.
        list = arguments?.getSerializable("list") as ArrayList<*>
        recyclerView = view.findViewById(R.id.list)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = OptionsAdapter(list)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // The state starts collapsed, and onStart later switches it to expanded.
        dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The width is adjusted on show, once the sheet container exists. Orientation is
            // checked only when the dialog is created.
            dialog.setOnShowListener { dialogInterface -> adjustSheetWidth(dialogInterface) }
        }
        return dialog
    }

    override fun getTheme(): Int {
        return R.style.NoBackgroundDialogTheme
    }

    override fun onStart() {
        super.onStart()
        // The fragment's root sits inside the sheet container that carries the
        // BottomSheetBehavior.
        val bottomSheet = requireView().parent as View
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Together with the expanded state, this makes the sheet open fully and hide on a downward
        // drag instead of stopping half-way.
        behavior.skipCollapsed = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears references to views and to the listener once the view is gone.
        binding = null
        recyclerView?.adapter = null
        recyclerView = null
        actionCallBack = null
    }

    private inner class OptionsAdapter(private val items: ArrayList<*>?) : RecyclerView.Adapter<OptionViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val binding = BottomSheetListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return OptionViewHolder(binding)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            when (viewType) {
                1 -> {
                    val list: List<*> = items as List<*>
                    // Checks for a non-zero tenths digit. For example, 1.5 gives 15 % 10 = 5,
                    // shown as "1.5x", while 2.0 gives 0 and is shown as "2x".
                    val item = (list[position] as Float * 10).toInt() % 10
                    if (item != 0) holder.titleView.text = String.format("%sx", list[position]) else holder.titleView.text = String.format("%sx", (list[position] as Float).toInt())
                    if (args != null) {
                        // Rows are compared by value with the entry at the args index, so every
                        // row equal to it gets the check.
                        if (list[position] as Float == list[Integer.valueOf(args!!)!!] as Float)
                            holder.iconView.visibility = View.VISIBLE else holder.iconView.visibility = View.INVISIBLE
                    }
                }
                2 -> {
                    // Keeps only the Chapter items of the list.
                    val list: List<Chapter> = items?.filterIsInstance<Chapter>() as ArrayList<Chapter>
                    holder.titleView.text = String.format("%s • %s ", list[position].title, PlayerUtils.formatClock(list[position].startTime))
                    holder.iconView.setImageResource(R.drawable.vdo_ic_player_chapter)
                }
                3, 6 -> {
                    val list: List<PlayerControlView.TrackItem> = items?.filterIsInstance<PlayerControlView.TrackItem>() as ArrayList<PlayerControlView.TrackItem>
                    holder.titleView.text = list[position].toString()
                    if (args != null) {
                        // Compares by equality, not identity, with the track at the args index.
                        if (list[position] == list[Integer.valueOf(args!!)!!])
                            holder.iconView.visibility = View.VISIBLE else holder.iconView.visibility = View.INVISIBLE
                    }
                }
                4 -> {
                    val list: List<String> = items?.filterIsInstance<String>() as ArrayList<String>
                    // Types 4 and 5 bind the same way: the string key is mapped to both the title
                    // and the icon.
                    holder.titleView.text = PlayerUtils.getSettingTitle(context!!, list[position])
                    holder.iconView.setImageResource(PlayerUtils.getSettingIcon(list[position]))
                }
                5 -> {
                    val list: List<String> = items?.filterIsInstance<String>() as ArrayList<String>
                    holder.titleView.text = PlayerUtils.getSettingTitle(context!!, list[position])
                    holder.iconView.setImageResource(PlayerUtils.getSettingIcon(list[position]))
                }
            }
        }

        override fun getItemCount(): Int {
            // A null list gives no rows.
            return items?.size ?: 0
        }
    }

    private inner class OptionViewHolder(binding: BottomSheetListItemBinding) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        val titleView: TextView = binding.titleText
        val iconView: ImageView = binding.iconImage

        init {
            // The whole row reacts to taps, not only its text.
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Sends the fragment's own list element at this row together with the sheet type. When
            // no callback is set nothing is reported, but the sheet still closes.
            actionCallBack?.onEvent(list?.get(bindingAdapterPosition), bindingAdapterPosition, viewType)
            dismiss()
        }
    }

    companion object {
        /**
         * A null args value means no row ever shows the check icon.
         */
        fun newInstance(sheetType: Int, args: String?, list: ArrayList<*>): OptionsSheetFragment {
            val fragment = OptionsSheetFragment()
            val bundle = Bundle()
            bundle.putInt("view_type", sheetType)
            bundle.putString("args", args)
            bundle.putSerializable("list", list)
            fragment.arguments = bundle
            return fragment
        }
    }
}
