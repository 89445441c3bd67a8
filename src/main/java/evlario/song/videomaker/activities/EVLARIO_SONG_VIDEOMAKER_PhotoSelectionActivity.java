/*
 * Lets the user pick photos from folders on device storage and passes the chosen paths to the
 * arrange screen. On creation a LoadFolders task shows a loading dialog, then, off the UI thread,
 * scans the removable volume root (if found) and primary external storage for folders that
 * directly hold jpg, png or jpeg files. When the scan ends it builds one tile per folder and fills
 * the grid with the first folder's images. Tapping a tile swaps the grid's adapter; tapping a grid
 * cell appends the path to selectedImages and adds a thumbnail with a delete button to the
 * selected strip.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;
import evlario.song.videomaker.adapter.EVLARIO_SONG_VIDEOMAKER_PhotoAdapter;
import evlario.song.videomaker.utils.EVLARIO_SONG_VIDEOMAKER_FolderLoader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.ArrayList;

public class EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity extends Activity {

    /**
     * Absolute paths of folders holding images, written by search on the background thread and
     * read only after it ends, in onPostExecute; the contains check keeps each path once.
     */
    private ArrayList<String> folderList = new ArrayList<>();
    private GridView grid_folder_images;
    private EVLARIO_SONG_VIDEOMAKER_PhotoAdapter photoAdapter;
    private LinearLayout linear_folders, linear_selected;
    private String[] extension = {"jpg", "png", "jpeg"};
    private Typeface fontLight, fontBold;
    private TextView txt_header, txt_imagetotal;
    private HorizontalScrollView horizontalScrollview;
    /**
     * Root of a removable volume, or null, in which case only primary storage is scanned.
     */
    private File secondaryRoot;
    private LoadFolders loadFolders;
    /**
     * Picked paths in tap order; being static it is shared across instances and outlives this
     * screen until system back clears it.
     */
    public static ArrayList<String> selectedImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_photo_selection);
        fontLight = Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf");
        fontBold = Typeface.createFromAsset(getAssets(), "Montserrat-Bold.otf");
        txt_header = findViewById(R.id.txt_header);
        txt_header.setTypeface(fontLight);
        txt_imagetotal = findViewById(R.id.txt_imagetotal);
        txt_imagetotal.setTypeface(fontLight);

        linear_folders = findViewById(R.id.linear_folders);
        horizontalScrollview = findViewById(R.id.horizontalScrollview);
        horizontalScrollview.setSmoothScrollingEnabled(true);
        grid_folder_images = findViewById(R.id.grid_folder_images);
        linear_selected = findViewById(R.id.linear_selected);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least two photos are needed; with fewer only a toast is shown.
                if (selectedImages.size() >= 2) {
                    Intent intent = new Intent(EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.this, EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.class);
                    // The ArrayList goes through the Serializable overload of putExtra.
                    intent.putExtra("selectedImages",selectedImages);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Select 2 Photos Minimum", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // From KitKat on, a second entry of getExternalFilesDirs is an app folder on another
        // volume, e.g. /storage/ABCD-1234/Android/data/pkg/files; the part before "/Android" gives
        // the volume root /storage/ABCD-1234.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (getExternalFilesDirs(null) != null && getExternalFilesDirs(null).length > 1 && getExternalFilesDirs(null)[1] != null)
                secondaryRoot = new File(getExternalFilesDirs(null)[1].getPath().split("/Android")[0]);
        } else {
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage != null)
                secondaryRoot = new File(secondaryStorage);
        }

        // Started after secondaryRoot is set, because doInBackground reads it.
        loadFolders = new LoadFolders();
        loadFolders.execute();

        grid_folder_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing checks for an existing entry, so tapping the same photo twice adds it
                // twice and puts two thumbnails in the strip.
                selectedImages.add(String.valueOf(photoAdapter.getItem(position)));
                final View viewItem = LayoutInflater.from(EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.this).inflate(R.layout.evlario_song_videomaker_layout_selected, null);
                // Square thumbnails one fifth of the screen width, e.g. 216 by 216 px on a 1080 px
                // wide screen; the first gets a 10dp left margin, later ones 15dp.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 5, getResources().getDisplayMetrics().widthPixels / 5);
                lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                if (linear_selected.getChildCount() > 0) {
                    lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                }
                ImageView imageView = viewItem.findViewById(R.id.img_selected);
                Glide.with(getApplicationContext()).load(new File(String.valueOf(photoAdapter.getItem(position)))).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                // The tag keeps the path so the delete button can remove it; List.remove(Object)
                // drops only the first equal entry, so one of two duplicates stays.
                viewItem.setTag(photoAdapter.getItem(position));
                ImageView btn_delete = viewItem.findViewById(R.id.btn_delete);
                btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linear_selected.removeView(viewItem);
                        Log.d("sizeBefore", selectedImages.size() + "");
                        selectedImages.remove(String.valueOf(viewItem.getTag()));
                        txt_imagetotal.setText(selectedImages.size() + "");
                        // The grid is redrawn after every change to the selection.
                        photoAdapter.notifyDataSetChanged();
                        Log.d("sizeAfter", selectedImages.size() + "");
                    }
                });
                viewItem.setLayoutParams(lp);
                txt_imagetotal.setText(selectedImages.size() + "");
                linear_selected.addView(viewItem);

                photoAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running when the screen goes is dropped with its loading dialog, so the
        // dialog's window does not outlive the screen.
        loadFolders.cancel(true);
        loadFolders.loadingDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The static list is emptied only on system back; the on-screen back button calls finish()
        // alone and leaves it filled.
        selectedImages.clear();
    }

    /**
     * Walks depth-first from pathFile, skipping hidden folders and any named "files", and records
     * the parent folder of each file whose lower-cased path ends in one of the extensions. A
     * non-directory argument does nothing; an unreadable folder is logged and skipped.
     */
    private void search(File pathFile) {
        if (pathFile.isDirectory()) {
            System.out.println("Searching directory ... " + pathFile.getAbsoluteFile());
            // The listing is null when the system refuses it or an I/O error occurs.
            File[] files = pathFile.listFiles();
            if (pathFile.canRead() && files != null) {
                for (File child : files) {
                    // Recurse into visible subfolders except "files"; everything else is checked as an image
                    if (child.isDirectory() && !(child.getName().startsWith(".")) && !child.getName().equals("files")) {
                        search(child);
                    } else {
                        for (int i = 0; i < extension.length; i++) {
                            if (child.getAbsolutePath().toLowerCase().endsWith(extension[i])) {
                                if (!folderList.contains(child.getParentFile().getAbsolutePath())) {
                                    folderList.add(child.getParentFile().getAbsolutePath());
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                System.out.println(pathFile.getAbsoluteFile() + "Permission Denied");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hide the navigation bar in sticky immersive mode
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Runs its hooks in order: onPreExecute shows the dialog on the UI thread, doInBackground
     * scans, onPostExecute builds the folder strip and grid on the UI thread.
     */
    class LoadFolders extends AsyncTask {
        /**
         * Created in onPreExecute and dismissed in onPostExecute or in the activity's onDestroy.
         */
        Dialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new Dialog(EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.this);
            loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.setContentView(R.layout.evlario_song_videomaker_dialog_save_music);
            TextView txt_save = loadingDialog.findViewById(R.id.txt_save);
            txt_save.setTypeface(fontLight);
            txt_save.setText("LOADING");
            // Cannot be dismissed by the user while the scan runs.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The removable volume is scanned first, so its folders come first in the strip.
            if (secondaryRoot != null)
                search(secondaryRoot);
            search(Environment.getExternalStorageDirectory());
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // One tile per folder, square and a quarter of the screen width, e.g. 270 px on a
                // 1080 px wide screen.
                for (int i = 0; i < folderList.size(); i++) {
                    final View view = LayoutInflater.from(EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.this).inflate(R.layout.evlario_song_videomaker_layout_folder, null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 4, getResources().getDisplayMetrics().widthPixels / 4);
                    lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    ImageView firstImage = view.findViewById(R.id.img_firstImage);
                    // The tile preview shows the file that FolderLoader returns for that folder.
                    Glide.with(getApplicationContext()).load(new File(EVLARIO_SONG_VIDEOMAKER_FolderLoader.getFirstFile(new File(folderList.get(i))))).transition(DrawableTransitionOptions.withCrossFade()).into(firstImage);
                    TextView txt_folder = view.findViewById(R.id.txt_folder);
                    txt_folder.setTypeface(fontLight);
                    txt_folder.setText(new File(folderList.get(i)).getName());
                    view.setLayoutParams(lp);
                    view.setTag(-1);
                    // Matches this tile's child index in linear_folders, because tiles are
                    // appended in folderList order.
                    final int position = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the tapped tile gets the check mark and cyan name; all others
                            // are reset to white with no mark.
                            for (int i = 0; i < linear_folders.getChildCount(); i++) {
                                ImageView img_selected_folder = linear_folders.getChildAt(i).findViewById(R.id.img_selected_folder);
                                TextView txt_folder = linear_folders.getChildAt(i).findViewById(R.id.txt_folder);
                                if (position == i) {
                                    img_selected_folder.setVisibility(View.VISIBLE);
                                    txt_folder.setTextColor(Color.parseColor("#18ffff"));
                                } else {
                                    txt_folder.setTextColor(Color.WHITE);
                                    img_selected_folder.setVisibility(View.GONE);
                                }
                            }
                            // A fresh adapter for the tapped folder replaces the grid contents;
                            // selectedImages is left as it is.
                            photoAdapter = new EVLARIO_SONG_VIDEOMAKER_PhotoAdapter(EVLARIO_SONG_VIDEOMAKER_FolderLoader.getSpecificFile(new File(folderList.get(position))), EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.this);
                            grid_folder_images.setAdapter(photoAdapter);
                        }
                    });
                    linear_folders.addView(view);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The first folder's images fill the grid at start, though no tile is marked as
            // selected; with no folders found the grid stays empty.
            if (folderList.size() > 0) {
                photoAdapter = new EVLARIO_SONG_VIDEOMAKER_PhotoAdapter(EVLARIO_SONG_VIDEOMAKER_FolderLoader.getSpecificFile(new File(folderList.get(0))), EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.this);
                grid_folder_images.setAdapter(photoAdapter);
            }
            loadingDialog.dismiss();
        }
    }


}
