/*
 * Runs the list and search endpoints on the calling thread through ApiFactory's FileApi and
 * unwraps the record list. It must not be called from the Android main thread, and ApiFactory must
 * already be initialized.
 */
package cube.data.repository;

import cube.data.api.ApiFactory;
import cube.data.model.FileDBData;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.FileInfoListData;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;

/**
 * Synchronous reads of the file server. A failed call, or a state code other than 200, is an
 * IOException.
 */
public class CubeRepository {

    private static final CubeRepository instance = new CubeRepository();

    public static CubeRepository getInstance() {
        return instance;
    }

    public List<FileDBData> queryListFile(String parentId, int count) throws IOException {
        return execute(ApiFactory.getInstance().getApi().queryListFile(parentId, count));
    }

    public List<FileDBData> queryFileByKey(String keyword, int count) throws IOException {
        return execute(ApiFactory.getInstance().getApi().queryFileByKey(keyword, count));
    }

    private List<FileDBData> execute(Call<ResultData<FileInfoListData>> call) throws IOException {
        // execute blocks until the answer arrives; an HTTP error status leaves body() null, which
        // the first check catches.
        ResultData<FileInfoListData> body = call.execute().body();
        if (null == body || null == body.state) {
            throw new IOException("查询文件失败,无响应数据");
        }
        if (body.state.code != 200) {
            throw new IOException(body.state.desc);
        }
        return body.data.fileInfos;
    }
}
