package nl.obdebex.android.network;

import k.x.f_2;

import nl.obdebex.android.model.objects.help.FAQ;

/**
 * Website endpoint
 */

public interface WebsiteApi {
    /**
     * Resolved against the website base URL, not the /api/ base, hence the api/ prefix here.
     */
    @f_2("api/help") k.b_2<FAQ> getHelp();
}
