/*
 * Holds the package's custom permission name as a constant string.
 */
package evlario.song.videomaker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="evlario.song.videomaker.permission.C2D_MESSAGE";
    }
}
