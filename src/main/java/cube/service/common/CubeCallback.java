/*
 * Carries one asynchronous result: onSucceed with the data, or onFailed with a CubeError.
 */
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeCallback<T> {

    void onSucceed(T data);

    void onFailed(CubeError error);
}
