/*
 * Lets the user edit one photo from an arranged list and returns the flattened result. onCreate
 * wires the views and posts LoadImageViewOriginal, which decodes the file and hands it to
 * LoadScaledBitmap. That task fits the image to frame_main, sizes frame_sub to match, and calls
 * loadFilters. loadFilters builds five thumbnails, and each thumbnail task fills the shared
 * full-size bitmap that filter taps later run on. Text and sticker overlays report touches back
 * through movingStart, which sets the selection that the font row, color bar and delete button act
 * on. The done button saves frame_sub as a JPEG and returns its path with the incoming position.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.EVLARIO_SONG_VIDEOMAKER_Moving;
import evlario.song.videomaker.R;
import evlario.song.videomaker.utils.EVLARIO_SONG_VIDEOMAKER_BitmapUtils;
import evlario.song.videomaker.view.EVLARIO_SONG_VIDEOMAKER_MovableTextView;
import evlario.song.videomaker.view.EVLARIO_SONG_VIDEOMAKER_TouchImageView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mukesh.image_processing.ImageProcessor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Implements the moving callback so that each overlay it creates, whose moving field is set to
 * this activity, can report when the user starts dragging it.
 */
public class EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity extends Activity implements EVLARIO_SONG_VIDEOMAKER_Moving {


    /**
     * Last text overlay that was created or touched; the font tiles and color bar change only this
     * view, and it stays null until the first text is added.
     */
    private EVLARIO_SONG_VIDEOMAKER_MovableTextView selectedText;

    private TextView txt_header;

    /**
     * frame_main is the outer area whose measured size is the target for fitting the photo;
     * frame_sub is resized to the fitted image, holds the image plus every overlay, and is the
     * view that gets saved.
     */
    private FrameLayout frame_main, frame_sub;

    private ImageView img_text, img_filter;

    private HorizontalScrollView horizontal_fonts;

    private ColorSeekBar colorPicker;

    private EditText edt_text;

    private LinearLayout linear_filters, linear_fonts;

    private EVLARIO_SONG_VIDEOMAKER_TouchImageView selectedSticker;

    /**
     * Last text or sticker created or touched, of either type; this is what the delete button
     * removes.
     */
    private View selectedOverlay;

    /**
     * Source file path, taken from the "path" extra and replaced by the "croppedImage" path after
     * a successful crop.
     */
    private String originalPath;

    private ImageView img_original;

    /**
     * Index of the photo in the caller's list, defaulting to 0, sent back unchanged with the
     * result.
     */
    private int position;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window when the keyboard opens, so the text field and toolbars stay above it
        // rather than being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.evlario_song_videomaker_activity_edit_arranged_photo);
        txt_header = findViewById(R.id.txt_header);
        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf"));
        edt_text = findViewById(R.id.edt_text);
        frame_main = findViewById(R.id.frame_main);
        frame_sub = findViewById(R.id.frame_sub);
        horizontal_fonts = findViewById(R.id.horizontal_fonts);
        img_filter = findViewById(R.id.img_filter);
        img_text = findViewById(R.id.img_text);
        position = getIntent().getIntExtra("position", 0);
        linear_fonts = findViewById(R.id.linear_fonts);
        try {
            // Asset names come back without their folder, so each is prefixed ("a.ttf" becomes
            // "fonts/a.ttf") because createFromAsset needs the full asset path; if listing or
            // loading a font throws, the catch ends the row there and keeps the tiles already
            // added.
            fontList = getAssets().list("fonts");
            for (int i = 0; i < fontList.length; i++) {
                fontList[i] = "fonts/" + fontList[i];
                View v = LayoutInflater.from(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this).inflate(R.layout.evlario_song_videomaker_layout_font, null);
                // Tiles are square at one sixth of the screen width, e.g. 180 by 180 px on a 1080
                // px screen, with a 10 dp gap on the left.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 6, getResources().getDisplayMetrics().widthPixels / 6);
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                TextView txt_font = v.findViewById(R.id.txt_font);
                txt_font.setTypeface(Typeface.createFromAsset(getAssets(), fontList[i]));
                // This local shadows the photo position field; inside the listener, position means
                // the tapped font's index, not the photo's index.
                final int position = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Child index j is matched against the font index, which holds because
                        // tiles are added to linear_fonts in fontList order; only the tapped tile
                        // shows its check mark.
                        for (int j = 0; j < linear_fonts.getChildCount(); j++) {
                            if (position == j) {
                                linear_fonts.getChildAt(j).findViewById(R.id.img_font_selected).setVisibility(LinearLayout.VISIBLE);
                            } else {
                                linear_fonts.getChildAt(j).findViewById(R.id.img_font_selected).setVisibility(LinearLayout.INVISIBLE);
                            }
                            if (selectedText != null) {
                                selectedText.setTypeface(Typeface.createFromAsset(getAssets(), fontList[position]));
                            }
                        }
                    }
                });
                v.setLayoutParams(params);
                linear_fonts.addView(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Output folder is the app's name under external storage, with a hidden
                // .tempphotos subfolder; mkdirs creates any missing parents, and its result is not
                // checked.
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/" + ".tempphotos");
                f.mkdirs();
                // The name uses a random int, which can be negative, e.g. "temp-48213.jpeg".
                File file = new File(f, "temp" + new Random().nextInt() + ".jpeg");

                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(file);
                    // Renders frame_sub at its current pixel size, including the photo and every
                    // overlay, and writes it at JPEG quality 100.
                    getBitmapFromView(frame_sub).compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // The caller gets the path and the same position it sent, so it can replace the
                // photo at that index; if the file could not be written the screen stays open.
                intent.putExtra("imagePath", file.getAbsolutePath());
                intent.putExtra("position", position);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        colorPicker = findViewById(R.id.colorPicker);
        colorPicker.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                // Color changes are ignored until some text overlay has been selected.
                if (selectedText == null) {
                    return;
                }
                selectedText.setTextColor(color);
                selectedText.invalidate();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and keeps its
                // old photo.
                finish();
            }
        });

        findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes whichever overlay was touched or added last, text or sticker;
                // selectedOverlay is not cleared, so a second delete call targets a view that is no
                // longer attached.
                if (selectedOverlay != null) {
                    FrameLayout frameLayout = findViewById(R.id.frame_sub);
                    frameLayout.removeView(selectedOverlay);
                }
                findViewById(R.id.linear_header).setVisibility(LinearLayout.VISIBLE);
                findViewById(R.id.linear_delete).setVisibility(LinearLayout.GONE);
            }
        });

        findViewById(R.id.frame_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an empty part of the canvas only swaps the delete bar back to the
                // header; the current selection is kept.
                findViewById(R.id.linear_header).setVisibility(LinearLayout.VISIBLE);
                findViewById(R.id.linear_delete).setVisibility(LinearLayout.GONE);
            }
        });

        edt_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field adds nothing, but the action is still consumed by returning true.
                if (!edt_text.getText().toString().isEmpty()) {
                    EVLARIO_SONG_VIDEOMAKER_MovableTextView textView = new EVLARIO_SONG_VIDEOMAKER_MovableTextView(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this);
                    textView.setLines(1);
                    textView.moving = EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this;
                    textView.setTextColor(Color.BLUE);
                    textView.setText(edt_text.getText().toString());
                    textView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // New text starts at a quarter of frame_sub's width and height; e.g. an 800 by
                    // 600 frame gives margins of 200 and 150.
                    params.leftMargin = (frame_sub.getWidth() / 2) / 2;
                    params.topMargin = (frame_sub.getHeight() / 2) / 2;
                    // The new text becomes the selected overlay at once, so the font row, color bar
                    // and delete button shown next act on it.
                    selectedText = textView;
                    selectedOverlay = textView;
                    findViewById(R.id.linear_delete).setVisibility(LinearLayout.VISIBLE);
                    findViewById(R.id.linear_header).setVisibility(LinearLayout.GONE);
                    horizontal_fonts.setVisibility(HorizontalScrollView.VISIBLE);
                    colorPicker.setVisibility(ColorSeekBar.VISIBLE);
                    textView.setLayoutParams(params);
                    frame_sub.addView(textView);
                    edt_text.setVisibility(EditText.GONE);
                    linear_filters.setVisibility(LinearLayout.GONE);
                    // Clears the field for the next entry and closes the keyboard that the text
                    // tab opened.
                    edt_text.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt_text.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Posting with zero delay pushes the load until after the first layout pass, so frame_main
        // has a real width and height when the resize reads them.
        frame_main.postDelayed(new Runnable() {
            @Override
            public void run() {
                new LoadImageViewOriginal().execute();
            }
        }, 0L);

        img_original = findViewById(R.id.img_original);

        linear_filters = findViewById(R.id.linear_filters);

        // Read after the load is posted, which works because the posted runnable only runs after
        // onCreate returns.
        originalPath = getIntent().getStringExtra("path");

        findViewById(R.id.img_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this, EVLARIO_SONG_VIDEOMAKER_CropAcitivity.class);
                intent.putExtra("path", originalPath);
                // Request code 100 is handled in onActivityResult, which reads the cropped file
                // path from the result.
                startActivityForResult(intent, 100);
            }
        });

        findViewById(R.id.img_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the filter tab: text tools hide, the filter row shows, and the two
                // tab icons swap their pressed state.
                edt_text.setVisibility(EditText.GONE);
                horizontal_fonts.setVisibility(HorizontalScrollView.GONE);
                colorPicker.setVisibility(ColorSeekBar.GONE);
                linear_filters.setVisibility(LinearLayout.VISIBLE);
                img_filter.setImageResource(R.drawable.filter_press);
                img_text.setImageResource(R.drawable.text);
            }
        });

        findViewById(R.id.img_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the text tab: the entry field shows and takes focus, and the
                // keyboard is requested.
                edt_text.setVisibility(EditText.VISIBLE);
                edt_text.requestFocus();
                horizontal_fonts.setVisibility(HorizontalScrollView.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                linear_filters.setVisibility(LinearLayout.GONE);
                img_filter.setImageResource(R.drawable.filter);
                img_text.setImageResource(R.drawable.text_press);
            }
        });

        findViewById(R.id.img_sticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the text tools and opens the sticker picker; request code 101 adds the
                // chosen sticker in onActivityResult.
                colorPicker.setVisibility(ColorSeekBar.GONE);
                edt_text.setVisibility(EditText.GONE);
                horizontal_fonts.setVisibility(HorizontalScrollView.GONE);
                linear_filters.setVisibility(LinearLayout.VISIBLE);
                Intent intent = new Intent(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this, EVLARIO_SONG_VIDEOMAKER_StickerActivity.class);
                startActivityForResult(intent, 101);
            }
        });

    }


    /**
     * Builds five filter tiles, each with its own thumbnail task; it is called from
     * LoadScaledBitmap after the first scaled load, and the crop path does not call it again.
     */
    public void loadFilters() {
        for (int i = 0; i < 5; i++) {
            View v = LayoutInflater.from(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this).inflate(R.layout.evlario_song_videomaker_layout_theme, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 6, getResources().getDisplayMetrics().widthPixels / 6);
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            v.setLayoutParams(params);
            ImageView img_selected_theme = v.findViewById(R.id.img_selected_theme);
            int dp5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            img_selected_theme.setPadding(dp5, dp10, dp5, dp10);
            final ImageView img_theme = v.findViewById(R.id.img_theme);
            try {
                // The cast depends on img_theme's parent in the layout; if the params are not
                // FrameLayout params, the catch skips the margins and the tile keeps its layout
                // margins.
                FrameLayout.LayoutParams paramsFilter = (FrameLayout.LayoutParams) img_theme.getLayoutParams();
                paramsFilter.setMargins(dp8, dp10, dp8, dp10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LoadFilterThumbnail loadFilterThumbnail = new LoadFilterThumbnail();
            // Position and target view must be set before execute, because doInBackground and
            // onPostExecute read them.
            loadFilterThumbnail.position = i;
            loadFilterThumbnail.imageView = img_theme;
            loadFilterThumbnail.execute();
            // The tile index doubles as the filter index, so tile i applies the same effect as
            // thumbnail i.
            final int position = i;
            img_theme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < linear_filters.getChildCount(); j++) {
                        if (position == j) {
                            linear_filters.getChildAt(j).findViewById(R.id.img_selected_theme).setVisibility(ImageView.VISIBLE);
                        } else {
                            linear_filters.getChildAt(j).findViewById(R.id.img_selected_theme).setVisibility(ImageView.GONE);
                        }
                    }
                    // The full-size filter runs on a background task and replaces the main image
                    // when done; earlier tasks are not cancelled, so the one that finishes last
                    // wins.
                    LoadScaledFilters loadScaledFilters = new LoadScaledFilters();
                    loadScaledFilters.position = position;
                    loadScaledFilters.execute();
                }
            });
            linear_filters.addView(v);
        }

    }

    // Load original image
    class LoadImageViewOriginal extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                final Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(new File(originalPath)).submit().get();
                Bitmap renderedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                new LoadScaledBitmap().execute(renderedBitmap);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // Load Scaled Bitmap
    class LoadScaledBitmap extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            // The target size is the measured size of frame_main, so this must run after layout;
            // onCreate posts the first load for that reason, because before layout both sizes are
            // zero.
            return EVLARIO_SONG_VIDEOMAKER_BitmapUtils.resize(bitmaps[0], frame_main.getWidth(), frame_main.getHeight());
        }

        @Override
        protected void onPostExecute(Bitmap filterBitmap) {
            super.onPostExecute(filterBitmap);
            // frame_sub takes the fitted bitmap's exact size, so the saved JPEG has the fitted
            // size and overlays stay within the picture.
            frame_sub.getLayoutParams().width = filterBitmap.getWidth();
            frame_sub.getLayoutParams().height = filterBitmap.getHeight();
            img_original.setImageBitmap(filterBitmap);
            // Thumbnails are built only once the image has been shown.
            loadFilters();
        }
    }

    /**
     * Makes one filter thumbnail. The shared full-size bitmap is loaded with Universal Image
     * Loader if it is still null, and the filter for this tile's index is applied to it. The
     * ImageView scales the result down for display.
     */
    class LoadFilterThumbnail extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        int position;

        ImageView imageView;

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            if (original == null)
                original = ImageLoader.getInstance().loadImageSync("file://" + originalPath);
            try {
                // Index to effect mapping must stay in the same order as in LoadScaledFilters, or
                // a tile would preview a different effect than it applies.
                switch (position) {
                    case 0:
                        // A garbage collection is requested before each full-size effect, since
                        // every one allocates a new bitmap the size of the original.
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyFleaEffect(original);
                    case 1:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyBlackFilter(original);
                    case 2:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applySnowEffect(original);
                    case 3:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyShadingFilter(original, Color.BLUE);
                    case 4:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyReflection(original);
                    case 5:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyReflection(original);
                    default:
                        break;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Runtime.getRuntime().gc();
            // Reached for an index with no case or when an effect throws; onPostExecute then sets
            // a null bitmap, which leaves the tile blank.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Apply the selected filter to the main image
    class LoadScaledFilters extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        int position;

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            try {
                switch (position) {
                    case 0:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyFleaEffect(original);
                    case 1:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyBlackFilter(original);
                    case 2:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applySnowEffect(original);
                    case 3:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyShadingFilter(original, Color.BLUE);
                    case 4:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyReflection(original);
                    case 5:
                        Runtime.getRuntime().gc();
                        return imageProcessor.applyReflection(original);
                    default:
                        break;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Runtime.getRuntime().gc();
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                // The filtered bitmap is the full-resolution original, not resized to frame_main,
                // so the frame_sub size set from the scaled load is left unchanged while this
                // image is shown inside it.
                img_original.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flattens a view into a new ARGB_8888 bitmap of the view's current size; the size must be
     * above zero, since createBitmap rejects a zero width or height.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        // Paints the background, or white when there is none, so transparent areas come out white
        // once the bitmap is saved as JPEG, which stores no alpha.
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Closes the keyboard when a touch ends outside the focused text field.
        View v = getCurrentFocus();
        if (v instanceof EditText) {
            int screenCoords[] = new int[2];
            v.getLocationOnScreen(screenCoords);
            // Converts the raw screen point into the field parent's coordinates; e.g. a field at
            // screen x 100 with left 20 and a touch at raw x 50 gives x = 50 + 20 - 100 = -30,
            // which is left of 20 and so counts as outside.
            float x = ev.getRawX() + v.getLeft() - screenCoords[0];
            float y = ev.getRawY() + v.getTop() - screenCoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < v.getLeft() || x >= v.getRight()
                    || y < v.getTop() || y > v.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        // The event is always passed on, so the tap still reaches the view under it after the
        // keyboard closes.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Full-resolution mutable bitmap that every filter runs on; it stays null until a thumbnail
     * task or a crop result sets it.
     */
    Bitmap original;

    /**
     * One processor instance is shared by all thumbnail and filter tasks.
     */
    ImageProcessor imageProcessor = new ImageProcessor();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop replaces the path and reloads asynchronously; if loading fails or is
        // cancelled, the empty callbacks leave the previous image on screen.
        if (resultCode == RESULT_OK && requestCode == 100) {
            originalPath = data.getStringExtra("croppedImage");
            ImageLoader.getInstance().loadImage("file://" + originalPath, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A mutable copy is kept as the filter source, while a copy fitted to
                    // frame_main is shown, and frame_sub is resized to it just as in the first
                    // load.
                    final Bitmap bitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap scaled = EVLARIO_SONG_VIDEOMAKER_BitmapUtils.resize(bitmap, frame_main.getWidth(), frame_main.getHeight());
                    frame_sub.getLayoutParams().width = scaled.getWidth();
                    frame_sub.getLayoutParams().height = scaled.getHeight();
                    img_original.setImageBitmap(scaled);
                    // Later filter taps run on the cropped image because original is replaced
                    // here.
                    original = bitmap;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else if (resultCode == RESULT_OK && requestCode == 101) {
            // A successful sticker pick adds a 100 dp square movable image at a quarter of
            // frame_sub's width and height, loaded from the returned asset path.
            EVLARIO_SONG_VIDEOMAKER_TouchImageView imageView = new EVLARIO_SONG_VIDEOMAKER_TouchImageView(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this);
            imageView.moving = EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.this;
            int dp100 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp100, dp100);
            params.leftMargin = (frame_sub.getWidth() / 2) / 2;
            params.topMargin = (frame_sub.getHeight() / 2) / 2;
            imageView.setLayoutParams(params);
            // The new sticker is what the delete button shown next removes.
            selectedOverlay = imageView;
            ImageLoader.getInstance().displayImage("assets://" + data.getStringExtra("stickerPath"), imageView);
            findViewById(R.id.linear_delete).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.linear_header).setVisibility(LinearLayout.GONE);
            frame_sub.addView(imageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar in sticky immersive mode; this is set again on every resume,
        // because the system can drop these flags while the activity is away.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void movingStart(View v) {
        if (v instanceof EVLARIO_SONG_VIDEOMAKER_MovableTextView) {
            selectedText = (EVLARIO_SONG_VIDEOMAKER_MovableTextView) v;
            horizontal_fonts.setVisibility(HorizontalScrollView.VISIBLE);
            linear_filters.setVisibility(LinearLayout.GONE);
            img_filter.setImageResource(R.drawable.filter);
            img_text.setImageResource(R.drawable.text_press);
            colorPicker.setVisibility(ColorSeekBar.VISIBLE);
        } else {
            selectedSticker = (EVLARIO_SONG_VIDEOMAKER_TouchImageView) v;
            colorPicker.setVisibility(ColorSeekBar.GONE);
            horizontal_fonts.setVisibility(HorizontalScrollView.GONE);
        }
        selectedOverlay = v;
        findViewById(R.id.linear_delete).setVisibility(LinearLayout.VISIBLE);
        findViewById(R.id.linear_header).setVisibility(LinearLayout.GONE);
    }

    @Override
    public void movingFinished(View v) {

    }


    /**
     * Full asset paths of the bundled fonts, filled in onCreate and indexed by font tile position.
     */
    private String fontList[];
    int fontPosition = -1;

}
