package nl.obdebex.android.network;

import android.os.Build;

import com.google.gson.Gson;

import kotlin.text.StringsKt;

import java.io.IOException;

import java.util.concurrent.TimeUnit;

import nl.obdebex.android.VakwerkApplication;
import nl.obdebex.android.cascade.GsonProvider;
import nl.obdebex.android.repository.Model;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Wrapper class for the clients and services used to communicate with the backend API.
 */
public final class ApiClient {
    public static final ApiClient INSTANCE = new ApiClient();

    private static final HttpLoggingInterceptor loggingInterceptor;
    private static final OkHttpClient client;
    private static final OkHttpClient websiteClient;
    private static Retrofit apiRetrofit;
    public static WebsiteApi websiteApi;
    public static ObdeBexApi api;
    private static Retrofit websiteRetrofit;
    private static final Gson gson;

    public static String domain = "fieldsafe.example";

    // The one setting for the server: null keeps the hosts written in the code; set (e.g. by the
    // system property obdebex.baseUrl, or by tests) every host is <baseUrl>, the API <baseUrl>api/.
    private static String baseUrl;

    public static String getDomain() {
        return domain;
    }

    public static ObdeBexApi getApi() {
        return api;
    }

    public static WebsiteApi getWebsiteApi() {
        return websiteApi;
    }

    private ApiClient() {
    }

    static {
        loggingInterceptor = new HttpLoggingInterceptor();
        // The API client shares the logging interceptor with the website client and allows 60
        // seconds for each of the two configured timeouts.
        client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).addNetworkInterceptor(new Interceptor() {

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();
                // Example: a device on Android 13 sends "1.6.4 - Android 13".
                String userAgent = String.format("%s - Android %s", "1.6.4", Build.VERSION.RELEASE);
                requestBuilder.header("User-Agent", userAgent);

                String token = Model.INSTANCE.getTokenSubject().getValue();
                // The bearer header is added only when the current token is present and not blank,
                // so requests made before login go out without it.
                if (token != null && !StringsKt.isBlank(token)) {
                    requestBuilder.addHeader("Authorization", "Bearer " + Model.INSTANCE.getTokenSubject().getValue());
                }
                // Both literals differ, so this check is always true and the package header is
                // always added.
                if (!"nl.fieldsafe.android".equals("nl.fieldsafe.android.wl.sampleclient")) {
                    requestBuilder.addHeader("Package-Name", "nl.fieldsafe.android");
                }
                Response response = chain.proceed(requestBuilder.build());

                // A 401 or 403 response logs the user out, but the response is still returned to
                // the caller.
                if ((response.code() == 401) || (response.code() == 403)) {
                    Model.INSTANCE.logout(VakwerkApplication.Companion.getContext());
                }

                // Return the response.
                return response;
            }


        }).build();


        // Website calls skip the interceptor, so they carry no token, user agent or package
        // header.
        websiteClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();


        gson = GsonProvider.getGsonBuilder().create();

        setBaseUrl(System.getProperty("obdebex.baseUrl"));

        // The log level is set after both clients are built; they share this one interceptor.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
    }

    /** Points the API, the website and the photos at one server (null: the hosts in the code). */
    public static void setBaseUrl(String url) {
        baseUrl = url;
        domain = url == null ? "fieldsafe.example" : HttpUrl.get(url).url().getAuthority();

        // The base URL ends in a slash, so relative paths in ObdeBexApi resolve under /api/.
        apiRetrofit = new Retrofit.Builder().baseUrl(url("https://portal.fieldsafe.example/", "api/")).client(client).addConverterFactory(GsonConverterFactory.create(gson)).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        api = apiRetrofit.create(ObdeBexApi.class);

        websiteRetrofit = new Retrofit.Builder().baseUrl(url("https://fieldsafe.example/", "")).client(websiteClient).addConverterFactory(GsonConverterFactory.create(gson)).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        websiteApi = websiteRetrofit.create(WebsiteApi.class);
    }

    /** The URL of a path on the given host, or on the set server instead. */
    public static String url(String host, String path) {
        return (baseUrl == null ? host : baseUrl) + path;
    }
}
