/*
 * Lets the user pick an image from the camera or the gallery, or take a static bitmap set before
 * launch, then rotate and crop it repeatedly and save the last crop as a JPEG under external
 * storage. The save returns the file's absolute path to the caller. init reads the intent extras
 * for the save folder, the file name and the aspect ratio, then either shows the default bitmap or
 * opens the source chooser. Each crop replaces the working bitmap and is added to a history strip
 * whose entries can be tapped to bring back earlier crops. Saving runs on a background thread that
 * posts messages 0, 1 and 2 to a main-thread Handler, which shows the progress dialog, reports a
 * failure, or sets the result and finishes.
 */
package cn.welletix.android.act;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.welletix.android.R;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ActChoiceImage extends Activity implements OnClickListener {
    /** 固定的比例,默认为TRUE **/
    public static final String CROP_FIXEDASPECTRATIO_KEY = "crop_image_fixed_aspect_ratio";
    /** 剪切之后的文件名 **/
    public static final String CROP_IMAGE_NAME_KEY = "crop_image_name";
    public static final String CROP_IMAGE_NAME_DEFAULT = "mcrop_image.jpg";

    /**
     * PATH is the extra key under which the saved file's absolute path is returned. FOLDER_KEY
     * names the extra holding the save folder, relative to the external storage root. SHAPE_KEY
     * carries one of the SHAPE_ constants.
     */
    public static final String PATH = "crop_path";
    public static final String FOLDER_KEY = "shouldSaveImagePath";
    public static final String SHAPE_KEY = "shape";

    /** 边长固定为100的正方形 **/
    public static final int SHAPE_SQUARE = 1;
    /** 矩形 **/
    public static final int SHAPE_RECT_1 = 2;

    /** 矩形长宽固定 **/
    public static int CUSTOM_WIDTH_SIDE_LENGTH = 0;
    /**
     * Read only for SHAPE_RECT_2 with a fixed aspect ratio, and passed straight to setAspectRatio,
     * so they must be set before this activity starts.
     */
    public static int CUSTOM_HEIGHT_SIDE_LENGTH = 0;

    public static final int SHAPE_RECT_2 = 3;

    /** 完成后处理的Activity **/
    public static Class<? extends Activity> shouldResultActivity;

    /**
     * Result code passed to setResult after a successful save. The result intent targets the
     * static shouldResultActivity.
     */
    public static final int OK = 10;

    /**
     * JPEG quality from 0 to 100 used by saveImage.
     */
    public static int IMAGE_QUALITY = 60;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 100;
    /** 边长 **/
    private static final int SIDE_LENGTH_1 = 66;
    /**
     * SHAPE_RECT_1 uses these two values as a 66:100 ratio, and SHAPE_SQUARE uses 100:100.
     */
    private static final int SIDE_LENGTH_2 = 100;

    /** 保存的图片的目录 **/
    private String shouldSaveImagePath = "mcrop" + File.separator + "images";
    /**
     * Path relative to the external storage root, built as folder plus cropImageName. The camera
     * writes its photo here and onActivityResult reads it back, so the captured photo and the
     * saved crop share this file name.
     */
    private String camerSaveImagePath = "";
    private String cropImageName = CROP_IMAGE_NAME_DEFAULT;
    private CropImageView cropImageView;
    private LinearLayout layout;
    private LayoutInflater layoutInflater;
    private HorizontalScrollView historyScrollView;
    private Button rotate, crop, complete;

    /**
     * Scrolls the history strip to its right end. With a strip 1200px wide in a 720px view, it
     * calls scrollTo(480, 0). crop posts it so that it runs after the rebuilt children are
     * measured.
     */
    private Runnable mScrollToBottom = new Runnable() {
        public void run() {
            final int off = layout.getMeasuredWidth() - historyScrollView.getWidth();
            historyScrollView.scrollTo(off, 0);
        }
    };

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     */
    public static final int RESULT_CAMERA_CODE = 1;
    public static final int RESULT_GALLERY_CODE = 2;
    private boolean fixedAspectRatio;

    /**
     * Static record of which source, camera or gallery, supplied the current image.
     */
    public static int RESULT_CODE = 0;

    /** 存放临时保存的图片 **/
    private List<Bitmap> historyBitmaps;

    /**
     * 在后台保存剪切后的图片
     */
    Runnable runnable = new Runnable() {

        // Runs off the main thread. The dialog and the activity result are touched only through
        // Handler messages: 0 shows the wait dialog, 1 reports failure, and 2 carries the saved
        // File.
        public void run() {
            sendMsg(0, null);
            File file = saveImage(cropImageName);
            if (file == null) {
                sendMsg(1, null);
            } else {
                sendMsg(2, file);
            }
        }
    };

    /** 默认图片，可从外界直接传入 **/
    public static Bitmap defaultBitmap = null;
    /**
     * Working image. It is what saveImage writes, and it is replaced by each crop, each history
     * tap and each new camera or gallery image.
     */
    private Bitmap bitmap;
    private Bundle extras;
    private ProgressDialog progressDialog = null;

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread even
     * when a message comes from the save thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                default:
                    break;
                case 0:
                    showWaitDialog();
                    break;
                case 1:
                    Toast.makeText(ActChoiceImage.this, "保存图片失败", Toast.LENGTH_SHORT).show();
                    closeWaitDialog();
                    break;
                case 2:
                    closeWaitDialog();
                    File file = (File) msg.obj;
                    // The path travels under PATH, with result code OK rather than RESULT_OK.
                    Intent intent = new Intent(ActChoiceImage.this, shouldResultActivity);
                    intent.putExtra(PATH, file.getAbsolutePath());
                    setResult(OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_choice_image);
        init();
    }

    public <T extends View> T fid(int id) {
        return (T) findViewById(id);
    }

    private void init() {
        extras = getIntent().getExtras();
        // The launching intent must carry extras. The fixed aspect ratio defaults to true when it
        // is absent.
        fixedAspectRatio = extras.getBoolean(CROP_FIXEDASPECTRATIO_KEY, true);
        cropImageName = extras.getString(CROP_IMAGE_NAME_KEY);// 设置剪切之后的文件名称
        cropImageName = TextUtils.isEmpty(cropImageName) ? CROP_IMAGE_NAME_DEFAULT : cropImageName;

        // If FOLDER_KEY is absent the value is null and the else branch below toasts and finishes.
        // An empty string falls back to the default folder.
        shouldSaveImagePath = extras.getString(FOLDER_KEY);
        int shape = extras.getInt(SHAPE_KEY);
        // Storage is checked before any view is bound, and the method returns after finish, so
        // nothing else is set up.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "sd卡不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (shouldSaveImagePath != null) {
            if ("".equals(shouldSaveImagePath)) {
                shouldSaveImagePath = "mcrop" + File.separator + "images";
            }
            /** 新建文件夹 **/
            File file = new File(Environment.getExternalStorageDirectory(), shouldSaveImagePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            camerSaveImagePath = shouldSaveImagePath + File.separator + cropImageName;

            cropImageView = (CropImageView) fid(R.id.cropImageView);
            cropImageView.setFixedAspectRatio(fixedAspectRatio);
            // A 100:100 ratio is stored first, so free mode or an unmatched shape value still has
            // a 1:1 ratio set.
            cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);

            if (fixedAspectRatio) {
                switch (shape) {
                    case SHAPE_SQUARE:
                        cropImageView.setAspectRatio(SIDE_LENGTH_2, SIDE_LENGTH_2);
                        break;
                    case SHAPE_RECT_1:
                        cropImageView.setAspectRatio(SIDE_LENGTH_1, SIDE_LENGTH_2);
                        break;
                    case SHAPE_RECT_2:
                        cropImageView.setAspectRatio(CUSTOM_WIDTH_SIDE_LENGTH,
                                CUSTOM_HEIGHT_SIDE_LENGTH);
                        break;
                }
            }

            layoutInflater = getLayoutInflater();
            layout = (LinearLayout) fid(R.id.historyImgs);
            historyScrollView = (HorizontalScrollView) fid(R.id.historyScrollView);

            rotate = (Button) fid(R.id.rotate);// 旋转
            crop = (Button) fid(R.id.crop);// 剪切
            complete = (Button) fid(R.id.complete);// 保存

            rotate.setOnClickListener(this);
            crop.setOnClickListener(this);
            complete.setOnClickListener(this);
            fid(R.id.imgBack).setOnClickListener(this);

            historyBitmaps = new ArrayList<Bitmap>();

            // 选择图片
            fid(R.id.choice).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showChooseDlg();
                }
            });
            // A recycled default bitmap is not displayed, but it still becomes the working bitmap.
            if (defaultBitmap != null) {
                if (!defaultBitmap.isRecycled()) {
                    cropImageView.setImageBitmap(defaultBitmap);
                }
                bitmap = defaultBitmap;
            } else {
                // With no default bitmap, the chooser opens at once.
                showChooseDlg();
            }
        } else {
            Toast.makeText(this, "传入的文件夹路径不能为空", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * 旋转
     */
    private void rotate() {
        cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
    }

    /**
     * 剪切
     */
    private boolean crop() {
        try {
            // The crop becomes both the displayed image and the working image, so a second crop
            // cuts the previous crop. Any exception returns false, which onClick reports as an
            // image that is too small.
            bitmap = cropImageView.getCroppedImage();
            cropImageView.setImageBitmap(bitmap);
            // The size is checked before the add, so the list grows to 11 entries. Once 11 exist,
            // the oldest is recycled and removed and the new one is added, keeping 11.
            if (historyBitmaps.size() > 10) {
                historyBitmaps.get(0).recycle();
                historyBitmaps.remove(0);
            }
            historyBitmaps.add(bitmap);
            // The strip is rebuilt from scratch so that each child's index matches the position
            // captured by its ItemClickLisenter.
            layout.removeAllViews();
            for (int i = 0; i < historyBitmaps.size(); i++)
                addHistory(i);

            Handler handler = new Handler();
            handler.post(mScrollToBottom);

            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 添加历史记录
     */
    private void addHistory(int i) {
        View v = layoutInflater.inflate(R.layout.crop_choice_img_histort_item, null);
        ImageView imgItem = (ImageView) v.findViewById(R.id.imgItem);
        View line = v.findViewById(R.id.imgItemLine);
        imgItem.setImageBitmap(historyBitmaps.get(i));
        layout.addView(v, i);
        // The newest entry is marked as current: yellow, disabled, and with its divider line
        // hidden.
        if (i == historyBitmaps.size() - 1) {
            v.setEnabled(false);
            v.setBackgroundColor(Color.YELLOW);
            line.setVisibility(View.GONE);
        }
        v.setOnClickListener(new ItemClickLisenter(i));
        // Shows the divider above the strip whenever history entries exist.
        if (historyBitmaps.size() > 0) {
            fid(R.id.historyLine).setVisibility(View.VISIBLE);
        } else {
            fid(R.id.historyLine).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rotate:// 图片旋转;
                rotate();
                break;
            case R.id.crop:// 图片剪切
                if (!crop()) {
                    Toast.makeText(ActChoiceImage.this, "图片过小,截图失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.complete:// 保存截图
                // Save first crops again, so the file holds the current selection rather than only
                // the last explicit crop. It starts the save thread only if that crop succeeds.
                if (crop()) {
                    new Thread(runnable).start();
                } else {
                    Toast.makeText(ActChoiceImage.this, "图片过小,截图失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgBack:
                finish();
                break;
        }
    }

    /**
     * a.为了支持相机照相的裁剪,路径为当前文件夹；b.要截图的图片能被内存容纳。
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera wrote its photo to camerSaveImagePath through EXTRA_OUTPUT. History is
            // cleared because it belongs to the previous image, and the old working bitmap is
            // recycled before being replaced.
            case RESULT_CAMERA_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        layout.removeAllViews();
                        historyBitmaps.clear();
                        File img = new File(Environment.getExternalStorageDirectory(),
                                camerSaveImagePath);
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        bitmap = readBitmap(img);
                        cropImageView.setImageBitmap(bitmap);
                        fid(R.id.historyLine).setVisibility(View.GONE);
                        RESULT_CODE = RESULT_CAMERA_CODE;
                        break;
                }
                break;
            case RESULT_GALLERY_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        layout.removeAllViews();
                        historyBitmaps.clear();
                        // The selected image's file path is resolved from the MediaStore DATA
                        // column of the returned content Uri, then decoded like a camera photo.
                        Uri uri = data.getData();
                        ContentResolver resolver = getContentResolver();
                        Cursor cursor = resolver.query(uri, null, null, null, null);
                        cursor.moveToFirst();

                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String imgPath = cursor.getString(column_index);
                        cursor.close();
                        File img = new File(imgPath);
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        bitmap = readBitmap(img);
                        cropImageView.setImageBitmap(bitmap);
                        fid(R.id.historyLine).setVisibility(View.GONE);
                        RESULT_CODE = RESULT_GALLERY_CODE;
                        break;
                }
                break;
        }
    }

    public void onBackPressed() {
        finish();
    }

    /**
     * Recycles the working bitmap and each history bitmap not yet recycled. The null check matters
     * because init can finish before historyBitmaps is created.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (historyBitmaps != null) {
            for (Bitmap bm : historyBitmaps)
                if (!bm.isRecycled()) {
                    bm.recycle();
                }
            historyBitmaps.clear();
            historyBitmaps = null;
        }

        System.gc();
    }

    /**
     * Restores the history entry at the captured position as the working image, and highlights and
     * disables only that child in the strip.
     */
    private class ItemClickLisenter implements OnClickListener {
        private int position;

        public ItemClickLisenter(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            bitmap = historyBitmaps.get(position);
            cropImageView.setImageBitmap(bitmap);
            for (int i = 0; i < layout.getChildCount(); i++)
                if (i == position) {
                    layout.getChildAt(i).setBackgroundColor(Color.YELLOW);
                    layout.getChildAt(i).setEnabled(false);
                } else {
                    layout.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    layout.getChildAt(i).setEnabled(true);
                }
        }
    }

    /**
     * Decodes with inSampleSize 6. The decoder may round that down to a power of two, so a
     * 3000x2400 photo becomes 500x400 or 750x600. This keeps large photos within memory before
     * cropping.
     */
    public static Bitmap readBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 6;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap map = BitmapFactory.decodeStream(is, null, options);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * what selects the Handler case. obj is set only when given, and is only read in case 2.
     */
    private void sendMsg(int wait, Object obj) {
        Message msg = new Message();
        msg.what = wait;
        if (obj != null) {
            msg.obj = obj;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * One dialog is reused across saves. It is not cancelable, so it stays up until case 1 or 2
     * closes it.
     */
    private void showWaitDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在保存图片，请稍候...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        progressDialog.show();

    }

    private void closeWaitDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Writes the working bitmap as a JPEG at IMAGE_QUALITY to external storage, then folder, then
     * imgName, overwriting any file already there. It returns null when there is no bitmap or an
     * IOException occurs.
     */
    private File saveImage(final String imgName) {
        File file = null;
        if (null != bitmap) {
            file = new File(Environment.getExternalStorageDirectory(), shouldSaveImagePath
                    + File.separator + imgName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(CompressFormat.JPEG, IMAGE_QUALITY, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }
        return file;
    }

    /**
     * Opens a bottom sheet with three entries. take1 starts the camera with its output set to
     * camerSaveImagePath; take2 starts the gallery picker; exit only dismisses.
     */
    public void showChooseDlg() {

        final Dialog dialog = new Dialog(this, R.style.cropDialogStyle);

        dialog.setContentView(R.layout.crop_layout_dialog);
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.llPhotoDlg);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // 200dp is converted to pixels, giving 600px at density 3.0. The width spans the whole
        // display.
        int hight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources()
                .getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
        ll.setLayoutParams(lp);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.cropDialogAnim);

        LinearLayout take1 = (LinearLayout) dialog.findViewById(R.id.llDialogTake1);
        LinearLayout take2 = (LinearLayout) dialog.findViewById(R.id.llDialogTake2);
        LinearLayout exit = (LinearLayout) dialog.findViewById(R.id.llDialogExit);

        take1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), camerSaveImagePath)));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(intent, RESULT_CAMERA_CODE);
            }
        });
        take2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_GALLERY_CODE);
            }
        });
        exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * For callers to release the static default once they are done with it. Nulling it makes the
     * next launch open the chooser instead.
     */
    public static void recycleDefaultBitmap() {
        if (defaultBitmap != null) {
            if (!defaultBitmap.isRecycled())
                defaultBitmap.recycle();
            defaultBitmap = null;
        }
    }
}
