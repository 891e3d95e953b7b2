/*
 * Retrofit Callback under the SDK's own name, taken by ApiFactory's wrapper methods.
 */
package cube.data.model.common;

import retrofit2.Callback;

public interface DataCallback<T> extends Callback<T> {
}
