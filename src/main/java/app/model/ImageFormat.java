/*
 * Names two image types; extension tests only for JPEG, so PNG and null both give ".png".
 */
package app.model;

/** Image file types the app stores; extension gives the file name suffix. */
public enum ImageFormat {
    PNG, JPEG;

    public static String extension(ImageFormat format) {
        return format == JPEG ? ".jpg" : ".png";
    }
}
