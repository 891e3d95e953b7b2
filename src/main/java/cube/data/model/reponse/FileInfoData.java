/*
 * Data part of a single-file answer: one server file record.
 */
package cube.data.model.reponse;

import cube.data.model.FileDBData;

public class FileInfoData {

    public FileDBData fileInfo;
}
