/*
 * Adds the current auth token, the shared cache-control header and a JSON content type to each
 * request, and forces the request past OkHttp's cache. The token is read per call, so setAuthToken
 * applies to the next request.
 */
package app.network;

import okhttp3.Request;
import okhttp3.CacheControl;
import okhttp3.Response;
import okhttp3.Interceptor;

public final class AuthTokenInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        Request it = chain.request();
        Request newRequest = it.newBuilder()
                .addHeader("token", RetrofitClients.INSTANCE.getAuthToken())
                .addHeader(RetrofitClients.getCacheControlHeader(), RetrofitClients.getCacheControlValue())
                .addHeader("Content-Type", "application/json")
                .method(it.method(), it.body()).cacheControl(CacheControl.FORCE_NETWORK).build();
        return chain.proceed( newRequest);
    }
}
