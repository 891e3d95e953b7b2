/*
 * Deletes a file, giving false for null or when deletion fails.
 */
package cube.utils;

import java.io.File;

public class FileUtil {

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }
}
