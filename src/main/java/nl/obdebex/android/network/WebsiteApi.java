/*
 * Retrofit service for the website host; its one call loads help data from api/help into an FAQ.
 */
package nl.obdebex.android.network;

import retrofit2.Call;
import retrofit2.http.GET;

import nl.obdebex.android.model.objects.help.FAQ;

/**
 * Website endpoint
 */

public interface WebsiteApi {
    @GET("api/help") Call<FAQ> getHelp();
}
