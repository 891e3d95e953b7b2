/*
 * Data part of answers about several files: a list of server records.
 */
package cube.data.model.reponse;

import cube.data.model.FileDBData;

import java.util.List;

public class FileInfoListData {

    public List<FileDBData> fileInfos;
}
