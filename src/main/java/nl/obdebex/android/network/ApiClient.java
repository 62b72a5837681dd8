package nl.obdebex.android.network;

import android.os.Build;

import c.b.b.f_2;

import f.e0.j_2;
import f.z.d.l;

import h.a0;
import h.c0;
import h.u;
import h.x;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import k.s;
import k.v.a.h_2;

import nl.obdebex.android.VakwerkApplication;
import nl.obdebex.android.cascade.GsonProvider;
import nl.obdebex.android.repository.Model;

/**
 * Wrapper class for the clients and services used to communicate with the backend API.
 */
public final class ApiClient {
    public static final ApiClient INSTANCE = new ApiClient();

    private static final h.h0.a_2 httpCache;
    private static final x client;
    private static final x websiteClient;
    private static final s apiRetrofit;
    private static final WebsiteApi websiteApi;
    private static final ObdeBexApi api;
    private static final s websiteRetrofit;
    private static final f_2 converterFactory;

    private static String domain = "fieldsafe.example";

    public final String getDomain() {
        return domain;
    }

    public final ObdeBexApi getApi() {
        return api;
    }

    public final WebsiteApi getWebsiteApi() {
        return websiteApi;
    }

    private ApiClient() {
    }

    static {
        domain = "fieldsafe.example";

        httpCache = new h.h0.a_2();
        // The API client reads and writes the shared HTTP cache and allows 60 seconds for each of
        // the two configured timeouts.
        client = new x.b_2().a(httpCache).d(60L, TimeUnit.SECONDS).e(60L, TimeUnit.SECONDS).b(new u() {

            @Override
            public c0 a(u.a_2 chain) {
                a0 request = chain.e();
                String release = Build.VERSION.RELEASE;
                a0.a_2 requestBuilder = request.g();
                // Example: a device on Android 13 sends "1.6.4 - Android 13".
                String userAgent = String.format("%s - Android %s", Arrays.copyOf(new Object[]{"1.6.4", release}, 2));
                a0.a_2 agentRequestBuilder = requestBuilder.c("User-Agent", userAgent);

                Model model = Model.INSTANCE;
                CharSequence sequence = (CharSequence) model.getTokenSubject().C();
                // The bearer header is added only when the current token is present and not blank,
                // so requests made before login go out without it.
                if (sequence != null && !j_2.l(sequence)) {
                    agentRequestBuilder.a("Authorization", "Bearer " + ((String) model.getTokenSubject().C()));
                }
                // Both literals differ, so this check is always true and the package header is
                // always added.
                if (!l.a("nl.fieldsafe.android", "nl.fieldsafe.android.wl.sampleclient")) {
                    agentRequestBuilder.a("Package-Name", "nl.fieldsafe.android");
                }
                c0 response = chain.d(agentRequestBuilder.b());

                // A 401 or 403 response logs the user out, but the response is still returned to
                // the caller.
                if ((response.d() == 401) || (response.d() == 403)) {
                    Model.INSTANCE.logout(VakwerkApplication.Companion.getContext());
                }

                // Return the response.
                return response;
            }


        }).c();


        // Website calls skip the interceptor, so they carry no token, user agent or package
        // header.
        websiteClient = new x.b_2().a(httpCache).d(60L, TimeUnit.SECONDS).e(60L, TimeUnit.SECONDS).c();


        converterFactory = GsonProvider.getGson().b();

        // The base URL ends in a slash, so relative paths in ObdeBexApi resolve under /api/.
        apiRetrofit = new s.b_2().c("https://portal.fieldsafe.example/api/").g(client).b(k.w.a.a_2.f(converterFactory)).a(h_2.d()).e();
        api = apiRetrofit.b(ObdeBexApi.class);

        websiteRetrofit = new s.b_2().c("https://fieldsafe.example/").g(websiteClient).b(k.w.a.a_2.f(converterFactory)).a(h_2.d()).e();
        websiteApi = websiteRetrofit.b(WebsiteApi.class);

        // The cache mode is set after both clients are built; they share this one cache instance.
        httpCache.d(h.h0.a_2.a_3.NONE);
    }
}
