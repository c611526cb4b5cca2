/*
 * Turns an OkHttpUtils reply into an object by reading the whole body as a string and letting the
 * stored Gson map it to the class given at construction; failures are only logged.
 */
package callback;

import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;
import util.AppUtils;

/**
 * Parses a reply's body with the given Gson into the given class.
 */
public abstract class GsonCallback extends Callback<Object> {
    private final Gson gson;
    private final Class<?> type;

    public GsonCallback(Gson gson, Class<?> type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public Object parseNetworkResponse(Response response, int id) throws Exception {
        // string() consumes the body, so it can be read only once per reply.
        return gson.fromJson(response.body().string(), type);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        AppUtils.log("GsonCallback", "Request failed: " + e);
    }
}
