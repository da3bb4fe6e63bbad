package app.chooser2

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.appcompat.content.res.AppCompatResources
import app.ColorResources
import com.valvivel.telriren.R
import app.ResInt
import app.battery.FusedBatteryInfo
import app.battery.scan.BatteryInfo
import app.chooser.ChooserDeviceItem
import app.chooser.ChooserHeaderItem
import app.chooser.ChooserItem
import app.chooser.PinnedDeviceController
import app.chooser.WarningType
import app.device.DeviceModel
import app.device.getDisplayNameRes
import chooser.animation.ChooserStatePresenter
import scanning.ScanningAnimationBinder
import scanning.ScanningAnimationState
import tile.TileIconMapper

class ChooserItemHolder(
  private val context: Context,
  root: View,
  private val selectionState: PinnedDeviceTracker,
  private val chooserModel: PinnedDeviceController,
  private val toggleThumbAnimationState: ChooserStatePresenter,
  private val scanningAnimationState: ScanningAnimationState,
  private val iconResolver: TileIconMapper,
) : ChooserViewHolder(root) {
  /**
   * Holds the last bound item. The spinner listener reads it and ignores a selection while it is
   * still null.
   */
  private val itemData = MutableLiveData<ChooserDeviceItem>()
  /**
   * Starts at CREATED, so LiveData observers that use this holder as owner stay inactive until
   * resume moves it to RESUMED.
   */
  private val lifecycleRegistry = LifecycleRegistry(this).apply {
    currentState = Lifecycle.State.CREATED
  }
  private val checkbox: AppCompatRadioButton = root.findViewById(R.id.checkbox)
  private val connectToggle: SwitchCompat = root.findViewById(R.id.connect_toggle)
  private val titleView: AppCompatTextView = root.findViewById(R.id.title)
  private val iconView: ImageView = root.findViewById(R.id.icon)
  /**
   * The spinner, label, status, summary, menu and connect icon may be absent from a layout. They
   * are then null and every update to them is skipped. The spinner gets its adapter and listener
   * once, here.
   */
  private val modelSpinner: Spinner? = root.findViewById<Spinner?>(R.id.model_spinner)?.also { spinner ->
    setupModelSpinner(spinner)
  }
  private val labelView: AppCompatTextView? = root.findViewById(R.id.label)
  private val statusView: AppCompatTextView? = root.findViewById(R.id.status)
  private val summaryView: AppCompatTextView? = root.findViewById(R.id.summary)
  private val menuButton: AppCompatImageButton? = root.findViewById(R.id.menu)

  private val scanningView = root.findViewById<View>(R.id.scanning)
  private val connectIcon: ImageView? = root.findViewById(R.id.connect_icon)
  private val rootView = root
  /**
   * Labels and the highlight colour are resolved once per holder, not on each bind.
   */
  private val leftLabel = root.context.getString(R.string.left_label)
  private val rightLabel = root.context.getString(R.string.right_label)
  private val caseLabel = root.context.getString(R.string.case_label)
  private val highlightSpan = ForegroundColorSpan(root.context.getColor(ColorResources.highlight))
  private val scanningAnimator = ScanningAnimationBinder(scanningAnimationState, scanningView)

  init {
    // The binder is not stored here. It receives itemData and this holder as its lifecycle owner.
    ConnectToggleBinder(
      toggleThumbAnimationState,
      chooserModel,
      selectionState,
      connectToggle,
      checkbox,
      itemData,
      this,
    )
  }

  override val lifecycle: Lifecycle get() = lifecycleRegistry

  /**
   * Header items need no binding in this holder.
   */
  override fun bind(item: ChooserItem) {
    when (item) {
      is ChooserDeviceItem -> bindChooserItem(item)
      is ChooserHeaderItem -> Unit
    }
  }

  override fun resume() {
    lifecycleRegistry.currentState = Lifecycle.State.RESUMED
  }

  override fun pause() {
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
  }

  private fun bindChooserItem(item: ChooserDeviceItem) {
    // Published before selectModel below, so a selection callback from the spinner is resolved
    // against this item and not the one bound before.
    itemData.value = item
    titleView.text = item.device.name
    val iconRes = resolveIconRes(item)
    val icon = AppCompatResources.getDrawable(context, iconRes)
    // Passing null clears the image, so a recycled row does not keep the previous device's icon.
    if (icon != null) {
      iconView.setImageDrawable(icon)
    } else {
      iconView.setImageDrawable(null)
    }
    checkbox.isChecked = item.isSelected
    // Listeners are replaced on every bind so they capture the current item rather than one from
    // an earlier bind of this recycled holder.
    checkbox.setOnClickListener { onCheckboxClick(item, it) }
    rootView.setOnClickListener { onRowClick(item, it) }
    modelSpinner?.let { spinner ->
      selectModel(spinner, item.model)
    }
    // Without battery info the status text is cleared.
    statusView?.text = item.batteryInfo?.let(::describeDetails) ?: ""
    labelView?.text = item.hint
    scanningAnimator.update(item.isRefreshing, item.isSignalLocated)
    // Hidden on every bind and shown again only when the item carries a warning.
    connectIcon?.visibility = View.INVISIBLE
    // Summary holds the battery details (if any) above the hint.
    summaryView?.text = item.batteryInfo?.let { TextUtils.concat(describeDetails(it), "\n", item.hint) } ?: item.hint
    menuButton?.setOnClickListener { onMenuClick(item, it) }
    val warningType = item.warning
    if (warningType != null) {
      // CONNECT_NOT_SUPPORTED gets its own icon, and every other warning type gets the generic
      // warning icon.
      if (warningType == WarningType.CONNECT_NOT_SUPPORTED) {
        connectIcon?.setImageResource(ResInt.connect_not_supported)
      } else {
        connectIcon?.setImageResource(ResInt.connect_warning)
      }
      connectIcon?.visibility = View.VISIBLE
      connectIcon?.setOnClickListener { onWarningClick(item, warningType, it) }
    }
  }

  /**
   * Tapping the checkbox or the row does the same thing: pins the device.
   */
  private fun onCheckboxClick(item: ChooserDeviceItem, view: View) {
    chooserModel.pinDevice(item.device)
  }

  private fun onRowClick(item: ChooserDeviceItem, view: View) {
    chooserModel.pinDevice(item.device)
  }

  private fun onMenuClick(item: ChooserDeviceItem, view: View) {
    chooserModel.openDeviceDetails(item.device)
  }

  private fun onWarningClick(item: ChooserDeviceItem, warningType: WarningType, view: View) {
    chooserModel.handleWarning(item.device, warningType)
  }

  private fun setupModelSpinner(spinner: Spinner) {
    spinner.adapter = ModelAdapter()
    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item: ChooserDeviceItem? = itemData.value
        if (item != null) {
          // The position is the enum ordinal, matching the order ModelAdapter lists models in.
          chooserModel.setDeviceModel(item.device, DeviceModel.values()[position])
        }
      }

      // With nothing selected, the device model is left unchanged.
      override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
  }

  /**
   * Lists every DeviceModel in enum order and uses the position as the item id. getView reuses
   * convertView when RecyclerView supplies one.
   */
  private class ModelAdapter : BaseAdapter() {
    override fun getCount(): Int = DeviceModel.values().size

    override fun getItem(position: Int): DeviceModel = DeviceModel.values()[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val view = convertView ?: LayoutInflater.from(parent.context)
        .inflate(R.layout.model_spinner_item, parent, false)
      val model = DeviceModel.values()[position]
      view.findViewById<AppCompatTextView>(R.id.model_name)
        .setText(model.getDisplayNameRes())
      return view
    }
  }

  private fun buildSummary(
    batteryInfo: BatteryInfo,
    fused: FusedBatteryInfo,
  ): CharSequence {
    // Each present level becomes one labelled line, and a null level becomes an empty string.
    val leftText = batteryInfo.left?.let { formatPercent(it, leftLabel) }.orEmpty()
    val rightText = batteryInfo.right?.let { formatPercent(it, rightLabel) }.orEmpty()
    val caseText = batteryInfo.case?.let { formatPercent(it, caseLabel) }.orEmpty()
    // A missing level leaves its line blank. Only a left level of 0.8 gives "Left: 80% \n\n".
    val spannable = SpannableString("$leftText\n$rightText\n$caseText")
    // Highlight the lines whose values were just updated.
    if (leftText.isNotEmpty() && fused.isLeftUpdated) {
      highlight(spannable, leftText)
    }
    if (rightText.isNotEmpty() && fused.isRightUpdated) {
      highlight(spannable, rightText)
    }
    if (caseText.isNotEmpty() && fused.isCaseUpdated) {
      highlight(spannable, caseText)
    }
    return spannable
  }

  /**
   * A model-specific icon comes first, and the device type's icon is used when getModelIcon
   * returns null.
   */
  private fun resolveIconRes(item: ChooserDeviceItem): Int =
    iconResolver.getModelIcon(item.model) ?: iconResolver.getTypeIcon(item.device.type)

  /**
   * indexOf returns the enum ordinal. For example, the third DeviceModel selects position 2, which
   * ModelAdapter renders as that same model.
   */
  private fun selectModel(spinner: Spinner, model: DeviceModel) {
    // The spinner position is the enum ordinal, the same mapping ModelAdapter uses.
    spinner.setSelection(DeviceModel.values().indexOf(model))
  }

  private fun highlight(spannable: SpannableString, text: String) {
    // Finds the first occurrence of the line. The differing labels keep the left, right and case
    // lines distinct, so each search lands on its own line. The end index is exclusive.
    val start = spannable.indexOf(text)
    val end = start + text.length
    spannable.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
  }

  /**
   * The fraction is scaled and truncated. For 0.456 with label "Left" the result is "Left: 45% ",
   * trailing space included.
   */
  private fun formatPercent(value: Float, label: String): String =
    "${label}: ${(value * 100f).toInt()}% "

  private fun describeDetails(
    fused: FusedBatteryInfo,
  ): CharSequence {
    // The summary is built from the BatteryInfo branch, and fused supplies the flags for which
    // lines to highlight.
    return when (val batteryInfo = fused.battery) {
      is BatteryInfo -> buildSummary(batteryInfo, fused)
    }
  }
}
