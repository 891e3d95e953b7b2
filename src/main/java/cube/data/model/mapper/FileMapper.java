/*
 * Copies between FileDBData and FileInfo by reflection over the source's public fields, setting
 * the same-named field on the target. The full mappings copy every value, nulls included, into a
 * new object. copyExistValueAToB merges into an existing FileInfo and skips values that are unset.
 */
package cube.data.model.mapper;

import cube.data.model.FileDBData;
import cube.service.file.model.FileInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps FileDBData and FileInfo into each other by their public fields of the same name.
 */
public class FileMapper {

    public static FileInfo changeTo(FileDBData data) {
        // A null record maps to null, and the list form keeps it as a null element.
        return data == null ? null : copy(data, new FileInfo(), true);
    }

    public static List<FileInfo> changeTo(List<FileDBData> dataList) {
        List<FileInfo> fileInfos = new ArrayList<>();
        if (dataList != null) {
            for (FileDBData data : dataList) {
                fileInfos.add(changeTo(data));
            }
        }
        return fileInfos;
    }

    /**
     * A null FileInfo throws a NullPointerException from getClass.
     */
    public static FileDBData changeToDB(FileInfo fileInfo) {
        return copy(fileInfo, new FileDBData(), true);
    }

    public static List<FileDBData> changeToDB(List<FileInfo> fileInfos) {
        List<FileDBData> dataList = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            dataList.add(changeToDB(fileInfo));
        }
        return dataList;
    }

    /**
     * Copies the values of a that are set into b: null objects and zero numbers are left out.
     */
    public static void copyExistValueAToB(FileInfo a, FileInfo b) {
        copy(a, b, false);
    }

    private static <T> T copy(Object from, T to, boolean all) {
        try {
            for (Field field : from.getClass().getFields()) {
                Object value = field.get(from);
                // In merge mode only nulls and numeric zeros are skipped. Booleans are always
                // copied, so a false in a overwrites a true in b. For example, a.size = 0 keeps
                // b.size, while a.size = 5 replaces it.
                if (all || (value != null && !(value instanceof Number && ((Number) value).longValue() == 0))) {
                    to.getClass().getField(field.getName()).set(to, value);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A source field with no same-named public field on the target ends up here.
            throw new IllegalStateException(e);
        }
        return to;
    }
}
