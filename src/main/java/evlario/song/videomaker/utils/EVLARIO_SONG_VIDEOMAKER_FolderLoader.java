package evlario.song.videomaker.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the image files of one folder for the photo selection screen.
 */
public class EVLARIO_SONG_VIDEOMAKER_FolderLoader {

    // The same extensions, matched the same way, as PhotoSelectionActivity's folder search, so
    // every folder it lists has at least one file here.
    private static final String[] extension = {"jpg", "png", "jpeg"};

    /**
     * The folder's image files (not its subfolders), sorted by name.
     */
    public static ArrayList<File> getSpecificFile(File folder) {
        ArrayList<File> images = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return images;
        }
        // Orders by path, which within one folder is by name.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile()) {
                for (String ext : extension) {
                    // The extension is matched without a dot, so any name ending in "png" counts.
                    if (file.getName().toLowerCase().endsWith(ext)) {
                        images.add(file);
                        break;
                    }
                }
            }
        }
        return images;
    }

    /**
     * Path of the first image file of the folder.
     */
    public static String getFirstFile(File folder) {
        // Needs at least one image file in the folder; otherwise get(0) throws.
        return getSpecificFile(folder).get(0).getAbsolutePath();
    }
}
