package za.co.alletro.dash.helper;

import com.oppwa.mobile.connect.provider.Connect;

/**
 * Hosts and keys of the services the app talks to. The keys are placeholders; each URL ends in
 * "/" as Retrofit requires of a base URL.
 */
public class AppConstants {

    public static final String BASEURL = "https://api.dash.example/";
    public static final String SERVERLESS_URL = "https://serverless.dash.example/";
    public static final String SANITY_URL = "https://sanity.dash.example/";

    public static final String STREAM_KEY = "YOUR_STREAM_KEY";

    /**
     * TEST mode sends every checkout to the payment provider's test system; live payments need a
     * different provider mode.
     */
    public static final Connect.ProviderMode PEACH_PROVIDER_MODE = Connect.ProviderMode.TEST;

    /**
     * The application ID and the API key must belong to the same Algolia application.
     */
    public static final String algoliaApplicationID = "dashapp1";
    public static final String algoliaApiKEY = "YOUR_ALGOLIA_API_KEY";

    public static String getAlgoliaApplicationID() {
        return algoliaApplicationID;
    }

    public static String getAlgoliaApiKEY() {
        return algoliaApiKEY;
    }
}
