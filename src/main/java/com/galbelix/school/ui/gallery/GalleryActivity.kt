/*
 * A picker screen that asks for media read permission and queries MediaStore for JPEG/PNG images
 * or MP4 videos larger than 1024 bytes. It sorts them newest first and shows them in a four-column
 * grid. Checkbox taps add or remove URIs in the activity's selectedUris set, capped at maxCount,
 * and refresh the confirm button. Tapping a thumbnail opens PreviewActivity with up to 100
 * neighbouring items and their on-screen rectangles, and that result either finishes with the
 * chosen URIs or replaces the selection. SelectContract and SelectListContract use the system
 * photo picker on API 33 and above, and fall back to this screen below it.
 */
package com.galbelix.school.ui.gallery

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galbelix.school.R
import com.galbelix.school.databinding.ActivityGalleryBinding
import com.galbelix.school.databinding.ItemGalleryBinding
import com.galbelix.school.util.DialogUtils
import com.galbelix.school.util.DisplayUtils
import com.galbelix.school.util.ToastUtils
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lint's cursor warning is suppressed because both MediaStore cursors are closed through use
 * blocks; the lazy intent extras are read only after the activity has its intent.
 */
@SuppressLint("Recycle")
class GalleryActivity : AppCompatActivity() {

    /**
     * 获取媒体类型
     */
    private val mediaType: MediaType by lazy { intent.getStringExtra("type")?.let { MediaType.valueOf(it) } ?: MediaType.IMAGE }

    /**
     * 获取可选择的数量
     */
    private val maxCount: Int by lazy {
        // Defaults to 1 when no max_count extra is given, which is the case for SelectContract's
        // fallback intent.
        intent.getIntExtra("max_count", 1)
    }

    /**
     * 获取是否单选
     */
    private val single: Boolean by lazy {
        // Only SelectContract's fallback intent sets this; in single mode the grid hides
        // checkboxes and a confirmed preview returns one Uri as intent data.
        intent.getBooleanExtra("single", false)
    }

    /**
     * Shared with GalleryAdapter, which reads it on every bind and changes it on checkbox taps; as
     * a set it cannot count one Uri twice toward maxCount, and it keeps insertion order when
     * turned into an array.
     */
    private val selectedUris = mutableSetOf<Uri>()

    private lateinit var binding: ActivityGalleryBinding

    /**
     * Built with the activity itself; its lazy itemSize reads display metrics only when the first
     * view holder is created.
     */
    private val adapter = GalleryAdapter(this)

    /**
     * 权限申请启动器
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * 预览图片启动器
     */
    private lateinit var previewLauncher: ActivityResultLauncher<PreviewActivity.StartParameter>

    /**
     * Both launchers are registered here, before the activity is started, as the Activity Result
     * API requires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener(this::onCancelClick)
        binding.textviewComplete.setOnClickListener(this::onConfirmClick)
        binding.recyclerview.apply {
            // The column count 4 must match the 4 used in GalleryAdapter for cell size and
            // margins.
            layoutManager = GridLayoutManager(this@GalleryActivity, 4)
            adapter = this@GalleryActivity.adapter
        }
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult)
        previewLauncher = registerForActivityResult(PreviewActivity.ResultContract(), this::onPreviewResult)
        //申请访问相册权限
        val runtimePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // RequestMultiplePermissions gives a synchronous result only when every permission is
        // already granted, so null means at least one is missing and the rationale is shown first;
        // otherwise launching returns the granted map straight to onPermissionResult.
        if (permissionLauncher.contract.getSynchronousResult(this, runtimePermission) == null) {
            DialogUtils.showPermissionRationale(this, "需要读取系统相册权限，用于上传用户选择的图片") {
                // it is the user's answer to the rationale dialog; declining closes the screen
                // without asking the system.
                if (it) {
                    permissionLauncher.launch(runtimePermission)
                } else {
                    finish()
                }
            }
        } else {
            permissionLauncher.launch(runtimePermission)
        }
    }

    private fun onCancelClick(view: View) {
        finish()
    }

    /**
     * With nothing selected the tap does nothing, and updateConfirmButton keeps the button hidden
     * in that state anyway.
     */
    private fun onConfirmClick(view: View) {
        if (selectedUris.isNotEmpty()) {
            val selected = selectedUris.toTypedArray()
            // SelectListContract.parseResult reads this array back under the same "uri_list" key.
            setResult(Activity.RESULT_OK, Intent().putExtra("uri_list", selected))
            finish()
        }
    }

    /**
     * 处理权限申请结果
     */
    private fun onPermissionResult(map: Map<String, Boolean>) {
        // An empty map comes from a cancelled request, and one denied permission is enough to
        // close; on API 33 and above both image and video access must be granted even though only
        // one type is queried.
        if (map.isEmpty() || !map.values.all { it }) {
            ToastUtils.show("无法获取读取文件权限")
            finish()
            return
        }
        // The dialog is dismissed only after the query finishes, inside a coroutine that
        // lifecycleScope cancels if the activity is destroyed.
        val processDialog = DialogUtils.showLoading(this)
        lifecycleScope.launch {
            //在IO线程中查询多媒体文件列表
            val items = withContext(Dispatchers.IO) {
                val items = mutableListOf<ItemInfo>()
                // There is no else branch, so every MediaType value needs its own branch here or
                // the list stays empty.
                when {
                    mediaType == MediaType.IMAGE -> {
                        //查询所有图片，排除小图标和动图
                        val cursor = contentResolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED),
                            "(${MediaStore.Images.Media.MIME_TYPE} = ? or ${MediaStore.Images.Media.MIME_TYPE} = ?) and ${MediaStore.Images.Media.SIZE} > 1024",
                            arrayOf("image/jpeg", "image/png"),
                            null
                        )
                        // A null cursor leaves items empty and shows an empty grid.
                        cursor?.use {
                            val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                            val timeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                            while (it.moveToNext()) {
                                // The content Uri is built from the row id; for example, id 42
                                // becomes the images collection Uri followed by /42.
                                val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(idColumn))
                                val createTime = it.getLong(timeColumn)
                                items.add(ItemInfo(imageUri, createTime, false))
                            }
                        }
                    }
                    mediaType == MediaType.VIDEO -> {
                        //查询所有mp4视频，排除过小的文件
                        val cursor = contentResolver.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED),
                            "${MediaStore.Video.Media.MIME_TYPE} = ? and ${MediaStore.Video.Media.SIZE} > 1024",
                            arrayOf("video/mp4"),
                            null
                        )
                        // Mirrors the image branch but marks each item as a video so the play icon
                        // is shown.
                        cursor?.use {
                            val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                            val timeColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                            while (it.moveToNext()) {
                                val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(idColumn))
                                val createTime = it.getLong(timeColumn)
                                items.add(ItemInfo(videoUri, createTime, true))
                            }
                        }
                    }
                }
                // 返回按照时间排序后的结果
                items.sortedByDescending { it.time }
            }
            // The list is replaced back on the main thread after withContext returns, and
            // notifyDataSetChanged then rebinds the whole grid.
            adapter.items = items
            processDialog.dismiss()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 预览页面关闭的回调方法
     */
    private fun onPreviewResult(result: PreviewActivity.Result) {
        // result true means the user confirmed in the preview; the preview's list, not
        // selectedUris, is what gets returned, as intent data in single mode and as the "uri_list"
        // array otherwise.
        if (result.result) {
            //确定
            if (single) {
                //单选直接返回
                setResult(RESULT_OK, Intent().setData(result.resultList.first()))
                finish()
            } else {
                //多选直接返回
                setResult(RESULT_OK, Intent().putExtra("uri_list", result.resultList.toTypedArray()))
                finish()
            }
        } else {
            //取消
            selectedUris.clear()
            selectedUris.addAll(result.resultList)
            adapter.notifyDataSetChanged()
            updateConfirmButton()
        }
    }

    private fun updateConfirmButton() {
        binding.textviewComplete.let {
            // For example, 2 selected with maxCount 9 shows the label 完成(2/9).
            it.visibility = if (selectedUris.size > 0) View.VISIBLE else View.GONE
            it.text = "完成(${selectedUris.size}/$maxCount)"
        }
    }


    /**
     * Holds its activity to read selectedUris, single, maxCount and the preview launcher, and
     * changes selectedUris directly.
     */
    class GalleryAdapter(private val activity: GalleryActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val spacing by lazy { DisplayUtils.dp2px(2) }

        /**
         * Fits four cells and five gaps into the screen width; with a 1080 px screen and 6 px
         * spacing it gives (1080 - 30) / 4 = 262 px.
         */
        private val itemSize by lazy {
            val width = activity.resources.displayMetrics.widthPixels
            val max = 4
            (width - spacing * (max + 1)) / max
        }

        /**
         * Replaced as a whole by onPermissionResult; there is no diffing.
         */
        var items = listOf<ItemInfo>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            holder as ImageViewHolder
            // Every cell gets left and bottom spacing, the last column also gets right spacing and
            // the first row gets top spacing, giving the five horizontal gaps assumed by itemSize.
            // The first setMargins resets all four margins, which recycled holders need.
            holder.itemView.layoutParams = (holder.itemView.layoutParams as RecyclerView.LayoutParams).apply {
                setMargins(spacing, 0, 0, spacing)
                if (position % 4 == 3) {
                    //每行最后一列
                    setMargins(leftMargin, topMargin, spacing, bottomMargin)
                }
                if (position < 4) {
                    //第一行
                    setMargins(leftMargin, spacing, rightMargin, bottomMargin)
                }
            }
            Glide
                .with(holder.itemView.context)
                .load(item.uri)
                .into(holder.binding.imageview)
            // The play icon visibility is set on every bind so recycled holders do not keep the
            // previous item's state.
            holder.binding.imageviewVideoPlay.visibility = if (item.isVideo) View.VISIBLE else View.GONE
            // The check state comes from selectedUris on each bind, so recycled views and a rebind
            // after preview both show the current selection.
            holder.binding.imageviewCheckbox.setImageResource(if (activity.selectedUris.contains(item.uri)) {
                R.drawable.ic_checkbox_active
            } else {
                R.drawable.ic_checkbox_inactive
            })
        }

        /**
         * Cell size and checkbox visibility are fixed once per view here, since neither changes
         * between binds.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = ItemGalleryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            binding.imageviewCheckbox.visibility = if (activity.single) View.GONE else View.VISIBLE
            binding.root.apply {
                layoutParams = (layoutParams as RecyclerView.LayoutParams).apply {
                    width = itemSize
                    height = itemSize
                }
            }
            ImageViewHolder(binding).let {
                // Listeners capture the holder, not a position, so the position is read when the
                // tap happens.
                it.binding.imageview.setOnClickListener { view -> onItemClick(it, view) }
                it.binding.imageviewCheckbox.setOnClickListener { view -> onCheckboxClick(it, view) }
                return it
            }
        }

        /**
         * 单击预览按钮
         */
        private fun onItemClick(holder: ImageViewHolder, view: View) {
            val index = holder.bindingAdapterPosition
            val currentItem = this.items[index]
            // The preview gets at most 50 items before and 50 from the tapped one on, e.g. index
            // 120 of 200 gives subList(70, 170), and index 10 gives subList(0, 60).
            val amount = 50
            val fromIndex = max(index - amount, 0)
            val toIndex = min(index + amount, this.items.size)
            val items = this.items.subList(fromIndex, toIndex)
            // mapIndexed changes rect on the adapter's own ItemInfo objects. Each rect holds
            // screen coordinates from getGlobalVisibleRect, or null when the cell is not laid out
            // or not visible.
            activity.previewLauncher.launch(PreviewActivity.StartParameter(items.mapIndexed { indexInSubset, itemInfo ->
                // 记录当前可见的缩略图位置，不可见时为空
                itemInfo.rect = Rect().let { rect ->
                    val visible = (activity.binding.recyclerview.layoutManager as GridLayoutManager).findViewByPosition(indexInSubset + fromIndex)
                        ?.findViewById<ImageView>(R.id.imageview)?.getGlobalVisibleRect(rect)
                            ?: false
                    if (visible) rect else null
                }
                // indexOf uses data-class equality over all four fields; currentItem is the same
                // object, so it is normally found at index - fromIndex.
                itemInfo
            }, activity.single, items.indexOf(currentItem), activity.maxCount, activity.selectedUris), ActivityOptionsCompat.makeCustomAnimation(activity, 0, 0))
            // Together with the zero custom animation above, this turns off the default window
            // transition when the preview opens.
            activity.overridePendingTransition(0, 0)
        }

        /**
         * 单击选择按钮
         */
        private fun onCheckboxClick(holder: ImageViewHolder, view: View) {
            val index = holder.bindingAdapterPosition
            val item = items[index]
            view as ImageView
            // Removing is always allowed, while adding is checked against maxCount below.
            if (activity.selectedUris.contains(item.uri)) {
                //如果存在于已选中列表，则删除
                activity.selectedUris.remove(item.uri)
                view.setImageResource(R.drawable.ic_checkbox_inactive)
            } else {
                if (activity.selectedUris.size < activity.maxCount) {
                    //如果已选列表不足，则选中
                    activity.selectedUris.add(item.uri)
                    view.setImageResource(R.drawable.ic_checkbox_active)
                } else {
                    // At the limit the tap is rejected with a toast and returns early, so the
                    // checkbox and button stay unchanged.
                    ToastUtils.show("最多只能选择${activity.maxCount}个文件")
                    return
                }
            }
            // Only reached when the selection actually changed.
            activity.updateConfirmButton()
        }

    }

    class ImageViewHolder(val binding: ItemGalleryBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Parcelable so lists of items can be passed to PreviewActivity; rect is the only mutable
     * field and is set in onItemClick.
     */
    data class ItemInfo(
        val uri: Uri,
        val time: Long,
        val isVideo: Boolean,
        var rect: Rect? = null,
    ) : Parcelable {
        override fun describeContents() = 0

        /**
         * The write order must match the read order in createFromParcel: uri, time, isVideo as an
         * int, then a nullable rect.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(uri, flags)
            parcel.writeLong(time)
            parcel.writeInt(if (isVideo) 1 else 0)
            parcel.writeParcelable(rect, flags)
        }

        companion object CREATOR : Parcelable.Creator<ItemInfo> {
            /**
             * uri is written non-null, so the non-null assertion holds for parcels written by
             * writeToParcel; rect may read back as null.
             */
            override fun createFromParcel(parcel: Parcel) = ItemInfo(
                uri = parcel.readParcelable(ItemInfo::class.java.classLoader)!!,
                time = parcel.readLong(),
                isVideo = parcel.readInt() != 0,
                rect = parcel.readParcelable(ItemInfo::class.java.classLoader),
            )

            override fun newArray(size: Int): Array<ItemInfo?> = arrayOfNulls(size)
        }

    }

    /**
     * Constant names are passed as the "type" extra and parsed back with valueOf, which throws on
     * an unknown name, so renaming a constant breaks that round trip.
     */
    enum class MediaType {
        IMAGE, VIDEO;
    }


    /**
     * 表示用户选择完图片后返回的数据类型
     */
    data class SelectResult(
        val uri: Uri,
        val selectParameter: SelectParameter? = null,
    )

    /**
     * Carried inside SelectParameter and returned unchanged in SelectResult.
     */
    data class CropParameter(
        val cropAspectRatioX: Float?,
        val cropAspectRatioY: Float?,
        val cropMaxResultSizeWidth: Int?,
        val cropMaxResultSizeHeight: Int?,
        val cropCircleDimmedLayer: Boolean,
    )

    /**
     * 进入系统功能选择图片时的参数
     */
    data class SelectParameter(
        val type: MediaType,
        val cropParameter: CropParameter? = null,
    )

    /**
     * Input to SelectListContract: the selection cap and the kind of media to show.
     */
    data class SelectListParameter(
        val maxCount: Int,
        val type: MediaType,
    )

    /**
     * 系统功能选择图片。可选图片，也可选视频
     */
    class SelectContract : ActivityResultContract<SelectParameter, SelectResult?>() {

        /**
         * Both fields are set in createIntent and read in parseResult. An instance made again after
         * the app was recreated has neither, and then returns the Uri without its parameter.
         */
        private var selectParameter: SelectParameter? = null
        private var pickerContract: ActivityResultContracts.PickVisualMedia? = null

        /**
         * On API 33 and above the system picker is used; below it this activity opens in single
         * mode with maxCount left at its default of 1.
         */
        override fun createIntent(context: Context, input: SelectParameter): Intent {
            selectParameter = input
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pickerContract = ActivityResultContracts.PickVisualMedia()
                return pickerContract!!.createIntent(
                    context,
                    PickVisualMediaRequest(
                        when (input.type) {
                            MediaType.IMAGE -> ActivityResultContracts.PickVisualMedia.ImageOnly
                            MediaType.VIDEO -> ActivityResultContracts.PickVisualMedia.VideoOnly
                        }
                    )
                )
            } else {
                return Intent(context, GalleryActivity::class.java).apply {
                    putExtra("type", input.type.name)
                    putExtra("single", true)
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): SelectResult? {
            // Once a picker contract exists, its result decides the outcome, and a cancelled pick
            // gives null.
            pickerContract?.let { contract ->
                return contract.parseResult(resultCode, intent)?.let { uri ->
                    SelectResult(uri, selectParameter)
                }
            }
            // On the fallback path, the Uri comes from the intent data set in onPreviewResult's
            // single branch.
            return (if (resultCode == Activity.RESULT_OK) intent?.data else null)?.let {
                SelectResult(it, selectParameter)
            }
        }
    }

    /**
     * 相册选择多张图片的启动器
     */
    class SelectListContract : ActivityResultContract<SelectListParameter, List<Uri>>() {

        /**
         * delegate is set only on API 33 and above. When it is null there, as after the app was
         * recreated, a new one reads the picker's answer; below API 33 the result comes from this
         * activity's "uri_list" extra.
         */
        private var delegate: ActivityResultContracts.PickMultipleVisualMedia? = null

        /**
         * Below API 33 no single flag is sent, so the grid shows checkboxes and caps the selection
         * at input.maxCount.
         */
        override fun createIntent(context: Context, input: SelectListParameter): Intent {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                delegate = ActivityResultContracts.PickMultipleVisualMedia(input.maxCount)
                return delegate!!.createIntent(
                    context,
                    PickVisualMediaRequest(
                        when (input.type) {
                            MediaType.IMAGE -> ActivityResultContracts.PickVisualMedia.ImageOnly
                            MediaType.VIDEO -> ActivityResultContracts.PickVisualMedia.VideoOnly
                        }
                    )
                )
            } else {
                return Intent(context, GalleryActivity::class.java).apply {
                    putExtra("max_count", input.maxCount)
                    putExtra("type", input.type.name)
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            (delegate ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ActivityResultContracts.PickMultipleVisualMedia() else null)?.let {
                return it.parseResult(resultCode, intent)
            }
            return if (resultCode == Activity.RESULT_OK) {
                // Each Parcelable in the array is cast to Uri; a missing extra gives an empty
                // list.
                intent?.getParcelableArrayExtra("uri_list")
                    ?.map { it as Uri } ?: emptyList()
            } else {
                // A cancelled pick returns an empty list rather than null.
                listOf()
            }
        }

    }
}
