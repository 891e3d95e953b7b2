/*
 * Local cache of file records in SQLite. Each FileDBData is stored whole as Gson JSON in one row
 * keyed by fileId, so adding a field to the record needs no schema change. init, run at every
 * engine startup, closes any earlier helper and creates a new one; getFileDao returns null until
 * the first init. The database itself opens on the first read or write.
 */
package cube.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import cube.data.model.FileDBData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local file table. Room's runtime is served only as an AAR, so this is plain SQLiteOpenHelper
 * code under the names the service calls: one row a record, keyed by fileId, the record as JSON.
 */
public class RoomDatabaseFactory {

    private static FileDao fileDao;

    public static void init(Context context) {
        // Closing first keeps a repeated startup from leaving the old helper's connection open.
        if (fileDao != null) {
            fileDao.close();
        }
        fileDao = new FileDao(context);
    }

    public static FileDao getFileDao() {
        return fileDao;
    }

    public static class FileDao extends SQLiteOpenHelper {

        private final Gson gson = new Gson();

        FileDao(Context context) {
            // Version 1 with an empty onUpgrade: raising the version would run onUpgrade, which
            // leaves the table as it is.
            super(context, "cube_file.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The fileId primary key is what lets CONFLICT_REPLACE in saveOrUpdate overwrite an
            // existing row.
            db.execSQL("CREATE TABLE file (fileId TEXT PRIMARY KEY, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public void saveOrUpdate(FileDBData data) {
            saveOrUpdate(Collections.singletonList(data));
        }

        public void saveOrUpdate(List<FileDBData> dataList) {
            for (FileDBData data : dataList) {
                ContentValues values = new ContentValues();
                values.put("fileId", data.fileId);
                values.put("data", gson.toJson(data));
                // Each record is its own insert, replacing any row with the same fileId, so a list
                // of n records makes n separate writes.
                getWritableDatabase().insertWithOnConflict("file", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        public void delete(List<FileDBData> dataList) {
            List<String> fileIds = new ArrayList<>();
            for (FileDBData data : dataList) {
                fileIds.add(data.fileId);
            }
            deleteFileById(fileIds);
        }

        public void deleteFileById(List<String> fileIds) {
            for (String fileId : fileIds) {
                // Null ids are skipped, since Android does not accept a null bind argument.
                if (fileId != null) {
                    getWritableDatabase().delete("file", "fileId = ?", new String[]{fileId});
                }
            }
        }

        /**
         * The cached records of the given ids; unknown and null ids are left out.
         */
        public List<FileDBData> queryFileById(List<String> fileIds) {
            List<FileDBData> dataList = new ArrayList<>();
            for (String fileId : fileIds) {
                if (fileId != null) {
                    // One query per id, so the result follows the order of the given ids, and a
                    // repeated id appears once for each occurrence.
                    try (Cursor cursor = getReadableDatabase().query("file", new String[]{"data"}, "fileId = ?", new String[]{fileId}, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            dataList.add(gson.fromJson(cursor.getString(0), FileDBData.class));
                        }
                    }
                }
            }
            return dataList;
        }
    }
}
