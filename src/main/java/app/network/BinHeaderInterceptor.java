/*
 * Adds only the shared cache-control header to each request, keeping method and body.
 * RetrofitClients installs it on the dynamic bin-URL client.
 */
package app.network;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

public final class BinHeaderInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        Request it = chain.request();
        Request newRequest = it.newBuilder().addHeader(RetrofitClients.getCacheControlHeader(), RetrofitClients.getCacheControlValue()).method(it.method(), it.body()).build();
        return chain.proceed(newRequest);
    }
}
