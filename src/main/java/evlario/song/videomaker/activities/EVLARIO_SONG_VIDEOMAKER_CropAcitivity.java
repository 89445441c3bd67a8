/*
 * Screen that loads the image named by the "path" extra in the background, shows it in a
 * CropImageView, and lets the user flip or rotate it before saving the crop. Each edit reads the
 * cropper's setBitmap field and shows a new, transformed bitmap. Done writes the cropped area as a
 * JPEG into the app's .tempphotos folder and returns its absolute path as "croppedImage" with
 * RESULT_OK. Back just finishes.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class EVLARIO_SONG_VIDEOMAKER_CropAcitivity extends Activity {

    private TextView txt_header;
    private CropImageView img_cropper;
    private String filePath;
    private Bitmap imageBitmap;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_crop_acitivity);
        txt_header = findViewById(R.id.txt_header);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf");
        txt_header.setTypeface(tf);

        img_cropper = findViewById(R.id.img_cropper);

        Intent intent = getIntent();
        // Read before LoadBitmap starts, because its doInBackground uses this field.
        filePath = intent.getStringExtra("path");
        // Loading runs off the main thread; the edit and done buttons do nothing while
        // img_cropper.setBitmap is null.
        new LoadBitmap().execute();

        findViewById(R.id.btn_flip_vertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img_cropper.setBitmap != null) {
                    img_cropper.setImageBitmap(flipVertical(img_cropper.setBitmap));
                }
            }
        });

        findViewById(R.id.btn_flip_horizontal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img_cropper.setBitmap != null) {
                    img_cropper.setImageBitmap(flipHorizontal(img_cropper.setBitmap));

                }
            }
        });

        // Despite its id, this button turns the current image a quarter turn counterclockwise, and
        // every tap adds another -90 degrees.
        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img_cropper.setBitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(img_cropper.setBitmap, img_cropper.setBitmap.getWidth(), img_cropper.setBitmap.getHeight(), true);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                    // Stored back into setBitmap, so the next tap rotates the already rotated
                    // image.
                    img_cropper.setBitmap = rotatedBitmap;
                    img_cropper.setImageBitmap(rotatedBitmap);
                }
            }
        });

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img_cropper.setBitmap != null) {
                    Intent i = new Intent();
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.tempphotos");
                    file.mkdirs();
                    // nextInt can be negative, which gives names such as temp-42.jpeg; two saves
                    // can rarely get the same name.
                    File f = new File(file, "temp" + new Random().nextInt() + ".jpeg");
                    try {
                        FileOutputStream fos = new FileOutputStream(f);
                        // The cropped area is written at full JPEG quality, 100.
                        img_cropper.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The path is returned only once the crop is written; otherwise the screen
                    // stays open.
                    i.putExtra("croppedImage", f.getAbsolutePath());
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the navigation bar in sticky immersive mode, applied again each time the screen
        // returns to the foreground.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    class LoadBitmap extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {

            imageBitmap = ImageLoader.getInstance().loadImageSync("file://" + filePath);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            img_cropper.setImageBitmap(imageBitmap);
        }
    }

    private Bitmap flipVertical(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scaling y by -1 mirrors top to bottom; createBitmap with the matrix returns a new bitmap
        // of the same size.
        matrix.preScale(1.0f, -1.0f);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors left to right.
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
