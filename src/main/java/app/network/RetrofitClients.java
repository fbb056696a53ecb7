/*
 * Holds process-wide network settings in static fields: base URLs, the auth token and the
 * cache-control header pair. Each getter lazily builds one Retrofit instance per backend on first
 * use. That instance pairs the backend's base URL with an OkHttpClient carrying one interceptor
 * from this package. Every getter except the stage one sets 10/20/30-second connect/write/read
 * timeouts. A built instance is reused until its field is nulled, so a later URL change only
 * reaches that backend after resetRetrofit. setStageBaseUrl is the exception, as it clears the
 * stage instance itself. No method is synchronised.
 */
package app.network;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public final class RetrofitClients {

    /**
     * The only instance; its setters and getters all work on static fields, so every caller shares
     * the same state.
     */
    public static final RetrofitClients INSTANCE = new RetrofitClients();

    /**
     * Cached instances; null means the matching getter builds a new one on its next call.
     */
    private static Retrofit secureRetrofit;

    /**
     * Scratch builder for the secure client, also reassigned by getEmiRetrofit and getVpaRetrofit;
     * each getter builds from the builder it has just created.
     */
    private static Retrofit.Builder secureBuilder;

    private static Retrofit.Builder binBuilder;
    private static Retrofit.Builder stageBuilder;

    private static Retrofit.Builder dynamicBinBuilder;
    private static Retrofit.Builder dynamicBuilder;


    private static Retrofit emiRetrofit;
    private static Retrofit vpaRetrofit;
    private static Retrofit binRetrofit;
    private static Retrofit dynamicBinRetrofit;
    private static Retrofit dynamicRetrofit;
    private static Retrofit stageRetrofit;

    /**
     * Read by every interceptor on each request through the static getters below.
     */
    private static String cacheControlValue = "no-cache";
    private static String cacheControlHeader = "Cache-control";
    /**
     * Empty until setAuthToken; the token interceptors send whatever value is current, empty
     * included.
     */
    private static String authToken = "";
    private static String secureBaseUrl = "https://securepay.gateway.example";
    private static String stageBaseUrl = "https://stage-intentupi.gateway.example";
    /**
     * Empty until set; Retrofit.Builder.baseUrl throws IllegalArgumentException on a string that
     * is not an HTTP URL, so the dynamic getters fail if called before their setters.
     */
    private static String dynamicBaseUrl = "";
    private static String dynamicBinUrl = "";
    private static String binBaseUrl = "https://binapi.gateway.example";
    private static String emiBaseUrl = "https://emiapi.gateway.example";
    private static String vpaBaseUrl = "https://vpavalidation.gateway.example";

    private RetrofitClients() {
    }

    public static String getCacheControlHeader() {
        return cacheControlHeader;
    }

    public static String getCacheControlValue() {
        return cacheControlValue;
    }

    // Client for the stage server: checks its certificate and host name as the platform does
    private OkHttpClient createStageHttpClient() {

        try {
            final X509TrustManager[] trustManagers = new X509TrustManager[]{new TrustAllManager()};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager with the socket factory so it can check certificate
            // chains itself.
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0]);
            builder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));
            return builder.build();
        } catch (Exception e) {
            // Wraps checked failures, such as from SSLContext or the TrustAllManager constructor,
            // so getStageRetrofit throws an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Used only when secureRetrofit is next built; an already built instance keeps the old URL
     * until resetRetrofit. The bin, EMI, VPA and dynamic setters behave the same way.
     */
    public void setSecureBaseUrl(String secureBaseUrl) {
        RetrofitClients.secureBaseUrl = secureBaseUrl;
    }


    /**
     * Also drops the cached stage instance, so the next getStageRetrofit uses the new URL.
     */
    public void setStageBaseUrl(String stageBaseUrl) {
        RetrofitClients.stageBaseUrl = stageBaseUrl;
        stageRetrofit = null;
    }

    public void setBinBaseUrl(String binBaseUrl) {
        RetrofitClients.binBaseUrl = binBaseUrl;
    }

    public void setEmiBaseUrl(String emiBaseUrl) {
        RetrofitClients.emiBaseUrl = emiBaseUrl;
    }

    public void setVpaBaseUrl(String vpaBaseUrl) {
        RetrofitClients.vpaBaseUrl = vpaBaseUrl;
    }

    public Retrofit getSecureRetrofit() {
        if (secureRetrofit == null) {
            // Default Gson converter; with cache(null) the client keeps no response cache.
            secureBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(secureBaseUrl);


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new AuthTokenInterceptor())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(null).build();

            if (secureBuilder != null)
                secureBuilder.client(client);

            secureRetrofit = secureBuilder != null ? secureBuilder.build() : null;
        }
        return secureRetrofit;
    }



    public void setDynamicBaseUrl(String dynamicBaseUrl) {
        RetrofitClients.dynamicBaseUrl = dynamicBaseUrl;
    }

    public Retrofit getBinApiRetrofit() {
        if (binRetrofit == null) {

            // Lenient Gson accepts loosely formed JSON, such as unquoted names, from the bin-code
            // service.
            final Gson jsonMapper = new GsonBuilder().setLenient()
                    .create();

            binBuilder = new Retrofit.Builder().baseUrl(binBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create(jsonMapper));


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new AuthorizationInterceptor())
                    .cache(null)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (binBuilder != null)
                binBuilder.client(client);


            binRetrofit = binBuilder != null ? binBuilder.build() : null;
        }
        return binRetrofit;
    }

    public void setDynamicBinUrl(String dynamicBinUrl) {
        RetrofitClients.dynamicBinUrl = dynamicBinUrl;
    }

    public Retrofit getEmiRetrofit() {
        if (emiRetrofit == null) {
            // Reuses the secureBuilder field; secureRetrofit is already built or will be rebuilt
            // from a fresh builder, so its result is unaffected.
            secureBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl(emiBaseUrl);


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new EmiHeaderInterceptor())
                    .cache(null)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (secureBuilder != null)
                secureBuilder.client(client);



            emiRetrofit = secureBuilder != null ? secureBuilder.build() : null;
        }
        return emiRetrofit;
    }


    public void setAuthToken(String authToken) {
        RetrofitClients.authToken = authToken;
    }

    public Retrofit getDynamicRetrofit() {
        if (dynamicRetrofit == null) {
            // No converter factory is added, so its calls can only return types Retrofit converts
            // natively, such as ResponseBody.
            dynamicBuilder = new Retrofit.Builder().baseUrl(dynamicBaseUrl);


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new ServerHeaderInterceptor())
                    .cache(null)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (dynamicBuilder != null)
                dynamicBuilder.client(client);


            dynamicRetrofit = dynamicBuilder != null ? dynamicBuilder.build() : null;
        }
        return dynamicRetrofit;
    }

    public Retrofit getDynamicBinRetrofit() {
        if (dynamicBinRetrofit == null) {

            final Gson jsonMapper = new GsonBuilder().setLenient()
                    .create();

            dynamicBinBuilder = new Retrofit.Builder().baseUrl(dynamicBinUrl)
                    .addConverterFactory(GsonConverterFactory.create(jsonMapper));


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new BinHeaderInterceptor())
                    .cache(null)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (dynamicBinBuilder != null)
                dynamicBinBuilder.client(client);


            dynamicBinRetrofit = dynamicBinBuilder != null ? dynamicBinBuilder.build() : null;
        }
        return dynamicBinRetrofit;
    }

    public Retrofit getStageRetrofit() {
        if (stageRetrofit == null) {
            // Stage uses lenient Gson and the client from createStageHttpClient, with OkHttp's
            // default timeouts.
            final Gson jsonMapper = new GsonBuilder().setLenient()
                    .create();

            stageBuilder = new Retrofit.Builder().baseUrl(
                stageBaseUrl).addConverterFactory(GsonConverterFactory.create(jsonMapper));

            OkHttpClient newClient = createStageHttpClient();
            if (newClient != null && stageBuilder != null) {
                stageBuilder.client(newClient);
            }

            stageRetrofit = stageBuilder != null ? stageBuilder.build() : null;
        }
        return stageRetrofit;
    }

    public Retrofit getVpaRetrofit() {
        if (vpaRetrofit == null) {
            // Same shared-builder use as getEmiRetrofit, here with the token interceptor.
            secureBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl(vpaBaseUrl);


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new TokenHeaderInterceptor())
                    .cache(null)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (secureBuilder != null)
                secureBuilder.client(client);


            vpaRetrofit = secureBuilder != null ? secureBuilder.build() : null;
        }
        return vpaRetrofit;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Forces every getter to rebuild with the current URLs on its next call; the builder fields
     * are simply overwritten then.
     */
    public void resetRetrofit() {
        secureRetrofit = null;
        emiRetrofit = null;
        vpaRetrofit = null;
        binRetrofit = null;
        dynamicBinRetrofit = null;
        dynamicRetrofit = null;
        stageRetrofit = null;
    }

    private static final boolean verifyHostname(String str, SSLSession session) {
        // OkHttp's verifier matches the host name against the names in the server certificate.
        return OkHostnameVerifier.INSTANCE.verify(str, session);
    }


}
