/*
 * Decodes the incoming picture at a bounded size and renders it through one of six colour effects.
 * The user steps through the effects in a ring before saving the version on screen. source keeps
 * the decoded bitmap, while current and effect track the rendered bitmap and its index. show()
 * updates all three together, and every effect is recomputed from source, so effects never stack.
 * A missing Uri or an unreadable picture shows a toast and cancels at once.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dravivex.mamaweibao.R;
import com.dravivex.util.ImageUtil;

import java.io.File;
import java.io.InputStream;

/**
 * Photo filter step before a picture is attached (EditActivity, ProductFeedbackActivity). It takes
 * the picture Uri in Intent.EXTRA_STREAM, lets left/right switch between colour effects and, on
 * finish, writes the result to a JPEG file and returns RESULT_OK with its file:// Uri in
 * EXTRA_STREAM. Back returns EditActivity.REQUEST_EFFECTPHOTO_CANCEL.
 */
public class PictureEffectActivity extends Activity implements View.OnClickListener {

    /** Longest edge of the decoded picture, in pixels. */
    private static final int MAX_SIZE = 1280;

    private ImageSwitcher switcher;
    private Bitmap source;
    /**
     * The bitmap last shown, which is the one written out on finish; for effect 0 it is source
     * itself.
     */
    private Bitmap current;
    /**
     * Index into EFFECTS of the effect on screen, kept within 0 to EFFECTS.length - 1 by the
     * wrap-around in onClick.
     */
    private int effect;

    /** Original, black and white, sepia, vivid, cool, warm. */
    private static final float[][] EFFECTS = {
            null,
            {0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
            null, // saturation 1.6, built in apply()
            {0.9f, 0, 0, 0, 0, 0, 1, 0, 0, 10, 0, 0, 1.1f, 0, 30, 0, 0, 0, 1, 0},
            {1.1f, 0, 0, 0, 25, 0, 1, 0, 0, 10, 0, 0, 0.85f, 0, 0, 0, 0, 0, 1, 0},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pictureeffect_switcher);
        Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        source = uri == null ? null : decode(uri);
        if (source == null) {
            Toast.makeText(this, R.string.send_img_file_not_exist, Toast.LENGTH_SHORT).show();
            cancel();
            return;
        }
        switcher = (ImageSwitcher) findViewById(R.id.switcher);
        switcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView iv = new ImageView(PictureEffectActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return iv;
            }
        });
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.leftBtn).setOnClickListener(this);
        findViewById(R.id.rightBtn).setOnClickListener(this);
        findViewById(R.id.finishBtn).setOnClickListener(this);
        show(0);
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated; the stream is
            // then reopened because the first one has been consumed.
            opts.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int sample = 1;
            // The sample size doubles until the longest edge fits. A 4000x3000 picture gives 4000,
            // 2000 and then 1000, so sample is 4 and about 1000x750 pixels are decoded.
            while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIZE) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap apply(int index) {
        // The original effect returns source without copying, so no new bitmap is made for it.
        if (index == 0) {
            return source;
        }
        ColorMatrix matrix;
        // Index 0 is handled above, so a null entry here is the saturation-only effect, built with
        // a factor of 1.6.
        if (EFFECTS[index] == null) {
            matrix = new ColorMatrix();
            matrix.setSaturation(1.6f);
        } else {
            // The other entries are 4x5 row-major matrices. Each row gives red, green, blue or
            // alpha as a weighted sum of the input channels plus an offset. In the black-and-white
            // entry the three colour rows use the same weights, so every pixel turns grey.
            matrix = new ColorMatrix(EFFECTS[index]);
        }
        // Each call draws source through the colour filter into a new ARGB_8888 bitmap of the same
        // size.
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    private void show(int index) {
        current = apply(index);
        effect = index;
        switcher.setImageDrawable(new BitmapDrawable(getResources(), current));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backBtn) {
            cancel();
        } else if (id == R.id.leftBtn) {
            // Adding EFFECTS.length before subtracting keeps the index non-negative. Going left
            // from 0 gives (0+6-1)%6 = 5, and going right from 5 gives 0.
            show((effect + EFFECTS.length - 1) % EFFECTS.length);
        } else if (id == R.id.rightBtn) {
            show((effect + 1) % EFFECTS.length);
        } else if (id == R.id.finishBtn) {
            finishWithPicture();
        }
    }

    private void finishWithPicture() {
        File file;
        try {
            // If writing fails, the toast is shown and the activity stays open, so the user can
            // try again or go back.
            file = ImageUtil.bitmapToFile(current, "MamaWeibao_effect.jpg");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.send_img_file_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        // Cancelling uses EditActivity's constant as the result code, so callers can tell it apart
        // from RESULT_OK.
        setResult(EditActivity.REQUEST_EFFECTPHOTO_CANCEL);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that it also reports the cancel result rather than a plain
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
