/*
 * Loads a picture file, scales it for a zoomable and rotatable PhotoView, and on confirm crops a
 * centred square from the visible area and returns it as a temporary PNG. Images larger than the
 * window in both dimensions are decoded with subsampling. Other images are drawn centred on a
 * larger white canvas so they get a margin. If decoding fails, an error message is posted after
 * 500 ms, and onDestroy cancels it. photoFile is kept in the saved state, and the result intent
 * carries the cropped file under the same "photofile" key.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.MessageBox;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPreviewActivity extends Activity {

    private PhotoView photoView;
    private PhotoViewAttacher photoAttacher;
    private File photoFile = null;

    private Handler mHandler = new Handler();
    /**
     * Posted only when no bitmap could be decoded.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            MessageBox.show(PhotoPreviewActivity.this, "读取图片失败。");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        if ( savedInstanceState != null ) {
            photoFile = (File)savedInstanceState.get("photofile");
        } else {
            photoFile = (File)getIntent().getExtras().get("photofile");
        }

        View backView = findViewById(R.id.backView);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //顯示图片
        photoView = (PhotoView) findViewById(R.id.photoView);

        //设置image并调整大小到剪切框左右
        if ( photoFile != null && photoFile.exists() ){

            Bitmap bmp;

            final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

            // With this set, decodeFile returns no bitmap and only fills outWidth and outHeight.
            bmpFactoryOptions.inJustDecodeBounds = true;

            //获取尺寸和类型
            BitmapFactory.decodeFile(photoFile.getPath(), bmpFactoryOptions);

            //计算缩放比例
            int winH = Global.getInstance().getWindowHeight();
            int winW =  Global.getInstance().getWindowWidth();

            // Each ratio compares the image with 1.2 times the window. For example, a 3000-pixel
            // height against a 1000-pixel window gives ceil(2.5) = 3.
            int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight / (winH * 1.2));
            int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth / (winW * 1.2));

            // Subsampling is used only when both ratios exceed 1, meaning the image is more than
            // 1.2 times the window in both directions.
            if ( heightRatio > 1 && widthRatio > 1 ){

                // The larger ratio is taken so that both dimensions shrink enough. With ratios 3
                // and 5, inSampleSize becomes 5.
                bmpFactoryOptions.inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;

                bmpFactoryOptions.inJustDecodeBounds = false;

                bmp = BitmapUtil.getBitmapFromFile(photoFile.getPath(), bmpFactoryOptions);
                if ( bmp == null ){
                    // One retry at double the sample size; if that also returns null, bmp stays
                    // null and the delayed error is shown.
                    bmpFactoryOptions.inSampleSize *= 2;
                    bmp = BitmapUtil.getBitmapFromFile(photoFile.getPath(), bmpFactoryOptions);
                }

            } else {

                bmp = BitmapUtil.getBitmapFromFile(photoFile.getPath());

                if ( bmp != null ){
                    // Each dimension smaller than the window grows by 1.67, otherwise by 1.33. For
                    // example, 600x800 on a 720x1280 window gives 1002x1336.
                    int w = (int)Math.round(bmp.getWidth() * (bmp.getWidth() < Global.getInstance().getWindowWidth() ? 1.67 : 1.33));
                    int h = (int)Math.round(bmp.getHeight() * (bmp.getHeight() < Global.getInstance().getWindowHeight() ? 1.67 : 1.33));
                    // RGB_565 has no alpha, so erasing it to white produces an opaque white
                    // border.
                    Bitmap bmp2 = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    bmp2.eraseColor(Color.WHITE);

                    Canvas canvas = new Canvas(bmp2);
                    Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bitPaint.setDither(true);// 获取跟清晰的图像采样
                    // The original is drawn centred. With the example above the offsets are
                    // (1002-600)/2 = 201 and (1336-800)/2 = 268.
                    canvas.drawBitmap(bmp, (w-bmp.getWidth())/2, (h-bmp.getHeight())/2, bitPaint);
                    // The unpadded bitmap is freed, and bmp now refers to the padded copy.
                    bmp.recycle();
                    bmp = bmp2;
                }

            }
            //将图片显示到PhotoView上
            if ( bmp != null ){

                photoView.setImageBitmap(bmp);
                ViewGroup.LayoutParams lParams = photoView.getLayoutParams();

                //按比例调整显示大小
                if ( bmp.getWidth() > lParams.width * 1.5){
                    // A bitmap wider than 1.5 times the layout width is scaled down. With a width
                    // of 600 and a bitmap of 1200, the scale is 900/1200 = 0.75.
                    photoView.setScale(lParams.width * 1.5f / (float)bmp.getWidth());
                }
                if ( bmp.getWidth() < lParams.width * 0.67){
                    photoView.setScale(lParams.width * 0.67f / (float)bmp.getWidth());
                }

                // Created only when a bitmap is shown, and cropPhoto returns early while it is
                // null.
                photoAttacher = new PhotoViewAttacher(photoView);
                photoAttacher.setRotatable(true);
                photoAttacher.setMinimumScale(0.50f);

            } else {

                // onDestroy removes this callback if the activity goes away first.
                mHandler.postDelayed(mRunnable, 500);

            }
        }

        //确定按钮
        TextView okText = (TextView)findViewById(R.id.okText);
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropPhoto();
            }
        });

        //#取消按钮
        TextView cancelText = (TextView)findViewById(R.id.cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //保存照片文件
        outState.putSerializable("photofile", photoFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoFile = (File)savedInstanceState.get("photofile");
    }

    @Override
    public void onDestroy() {
        // Drops a pending read-failure message so it is not shown for a destroyed activity.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    //剪裁图像
    private void cropPhoto(){

        // Nothing to crop when the picture could not be read.
        if ( photoAttacher == null ){
            return;
        }

        //获取图片图像
        Bitmap bitmap = photoAttacher.getVisibleRectangleBitmap();

        //获取剪切框大小和位置
        int cropSize = (int) getResources().getDimension(R.dimen.crop_box_size);

        //剪裁
        Bitmap cropBmp = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - cropSize) / 2,
                (bitmap.getHeight() - cropSize) / 2,
                cropSize,
                cropSize);

        // cropBmp is the centred square. For an 800x800 visible bitmap and a 500-pixel box it
        // starts at (150, 150), after which the full visible bitmap is freed.
        bitmap.recycle();

        // A null return means the save failed, which the branch below reports instead of
        // finishing.
        File photoFile = ImageManager.saveToTmp(cropBmp, Bitmap.CompressFormat.PNG);
        cropBmp.recycle();

        if (photoFile != null){
            Intent intn = new Intent();
            intn.putExtra("photofile", photoFile);
            setResult(RESULT_OK, intn);
            finish();
        } else {
            MessageBox.show(this, "图片保存失败");
        }

    }

}
