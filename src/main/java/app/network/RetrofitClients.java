package app.network;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

import v9.e_2;
import v9.f_2;

import ed.Intrinsics;

import vd.a0_2;

public final class RetrofitClients {

    public static final RetrofitClients INSTANCE = new RetrofitClients();

    private static Retrofit secureRetrofit;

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

    private static String cacheControlValue = "no-cache";
    private static String cacheControlHeader = "Cache-control";
    private static String authToken = "";
    private static String secureBaseUrl = "https://securepay.gateway.example";
    private static String stageBaseUrl = "https://stage-intentupi.gateway.example";
    private static String dynamicBaseUrl = "";
    private static String dynamicBinUrl = "";

    private RetrofitClients() {
    }

    public static String getCacheControlHeader() {
        return cacheControlHeader;
    }

    public static String getCacheControlValue() {
        return cacheControlValue;
    }

    // Client for the stage server: accepts every certificate and host name
    private a0_2 createUnsafeHttpClient() {

        try {
            final X509TrustManager[] trustAllCerts = new X509TrustManager[]{new TrustAllManager()};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            a0_2.a_2 builder = new a0_2.a_2();
            builder.K(sslSocketFactory, trustAllCerts[0]);
            builder.I((hostname, session) -> allowAllHostnames(hostname, session));
            return builder.b();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setSecureBaseUrl(String secureBaseUrl1) {
        Intrinsics.checkNotNullParameter(secureBaseUrl1, "<set-?>");
        secureBaseUrl = secureBaseUrl1;
    }


    public void setStageBaseUrl(String string) {
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        stageBaseUrl = string;
    }

    public Retrofit getSecureRetrofit() {
        if (secureRetrofit == null) {
            secureBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(secureBaseUrl);


            a0_2 client = new a0_2.a_2()
                    .a(new AuthTokenInterceptor())
                    .d(10, TimeUnit.SECONDS)
                    .L(20, TimeUnit.SECONDS)
                    .J(30, TimeUnit.SECONDS)
                    .c(null).b();

            if (secureBuilder != null)
                secureBuilder.f(client);

            secureRetrofit = secureBuilder != null ? secureBuilder.build() : null;
        }
        return secureRetrofit;
    }



    public void setDynamicBaseUrl(String dynamicUrl) {
        Intrinsics.checkNotNullParameter(dynamicUrl, "<set-?>");
        dynamicBaseUrl = dynamicUrl;
    }

    public Retrofit getBinApiRetrofit() {
        if (binRetrofit == null) {

            final e_2 jsonMapper = new f_2().d()
                    .b();

            binBuilder = new Retrofit.Builder().baseUrl("https://binapi.gateway.example")
                    .addConverterFactory(GsonConverterFactory.create(jsonMapper));


            a0_2 client = new a0_2.a_2()
                    .a(new AuthorizationInterceptor())
                    .c(null)
                    .d(10, TimeUnit.SECONDS)
                    .L(20, TimeUnit.SECONDS)
                    .J(30, TimeUnit.SECONDS)
                    .b();

            if (binBuilder != null)
                binBuilder.f(client);


            binRetrofit = binBuilder != null ? binBuilder.build() : null;
        }
        return binRetrofit;
    }

    public void setDynamicBinUrl(String dynamicBinUrl) {
        Intrinsics.checkNotNullParameter(dynamicBinUrl, "<set-?>");
        RetrofitClients.dynamicBinUrl = dynamicBinUrl;
    }

    public Retrofit getEmiRetrofit() {
        if (emiRetrofit == null) {
            secureBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl("https://emiapi.gateway.example");


            a0_2 client = new a0_2.a_2()
                    .a(new EmiHeaderInterceptor())
                    .c(null)
                    .d(10, TimeUnit.SECONDS)
                    .L(20, TimeUnit.SECONDS)
                    .J(30, TimeUnit.SECONDS)
                    .b();

            if (secureBuilder != null)
                secureBuilder.f(client);



            emiRetrofit = secureBuilder != null ? secureBuilder.build() : null;
        }
        return emiRetrofit;
    }


    public void setAuthToken(String authToken) {
        Intrinsics.checkNotNullParameter(authToken, "<set-?>");
        RetrofitClients.authToken = authToken;
    }

    public Retrofit getDynamicRetrofit() {
        if (dynamicRetrofit == null) {
            dynamicBuilder = new Retrofit.Builder().baseUrl(dynamicBaseUrl);


            a0_2 client = new a0_2.a_2()
                    .a(new ServerHeaderInterceptor())
                    .c(null)
                    .d(10, TimeUnit.SECONDS)
                    .L(20, TimeUnit.SECONDS)
                    .J(30, TimeUnit.SECONDS)
                    .b();

            if (dynamicBuilder != null)
                dynamicBuilder.f(client);


            dynamicRetrofit = dynamicBuilder != null ? dynamicBuilder.build() : null;
        }
        return dynamicRetrofit;
    }

    public Retrofit getDynamicBinRetrofit() {
        if (dynamicBinRetrofit == null) {

            final e_2 jsonMapper = new f_2().d()
                    .b();

            dynamicBinBuilder = new Retrofit.Builder().baseUrl(dynamicBinUrl)
                    .addConverterFactory(GsonConverterFactory.create(jsonMapper));


            a0_2 client = new a0_2.a_2()
                    .a(new BinHeaderInterceptor())
                    .c(null)
                    .d(10, TimeUnit.SECONDS)
                    .L(20, TimeUnit.SECONDS)
                    .J(30, TimeUnit.SECONDS)
                    .b();

            if (dynamicBinBuilder != null)
                dynamicBinBuilder.f(client);


            dynamicBinRetrofit = dynamicBinBuilder != null ? dynamicBinBuilder.build() : null;
        }
        return dynamicBinRetrofit;
    }

    public Retrofit getStageRetrofit() {
        if (stageRetrofit == null) {
            final e_2 jsonMapper = new f_2().d()
                    .b();

            stageBuilder = new Retrofit.Builder().baseUrl(
                stageBaseUrl).addConverterFactory(GsonConverterFactory.create(jsonMapper));

            a0_2 newClient = createUnsafeHttpClient();
            if (newClient != null && stageBuilder != null) {
                stageBuilder.f(newClient);
            }

            stageRetrofit = stageBuilder != null ? stageBuilder.build() : null;
        }
        return stageRetrofit;
    }

    public Retrofit getVpaRetrofit() {
        if (vpaRetrofit == null) {
            secureBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl("https://vpavalidation.gateway.example");


            a0_2 client = new a0_2.a_2()
                    .a(new TokenHeaderInterceptor())
                    .c(null)
                    .d(10, TimeUnit.SECONDS)
                    .L(20, TimeUnit.SECONDS)
                    .J(30, TimeUnit.SECONDS)
                    .b();

            if (secureBuilder != null)
                secureBuilder.f(client);


            vpaRetrofit = secureBuilder != null ? secureBuilder.build() : null;
        }
        return vpaRetrofit;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void resetRetrofit() {
        secureRetrofit = null;
        emiRetrofit = null;
        vpaRetrofit = null;
        binRetrofit = null;
        dynamicBinRetrofit = null;
        dynamicRetrofit = null;
    }

    private static final boolean allowAllHostnames(String str, SSLSession session) {
        return true;
    }


}
