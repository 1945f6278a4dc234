/*
 * Holds the shared string keys and values of the export library: the preference key for the stored
 * token, the server address, and the manifest meta-data keys for the title prefix and client
 * credentials. It also holds the OAuth grant type and scope values and the multipart media type.
 */
package com.renlenex.social.export.constants;

public class ExportConstants {

    public static final String TOKEN_PREFERENCE_KEY = "com.renlenex.exportLib.export.pref";

    public static final String BASE_URL = "https://api.photoexport.example/";

    public static final String TITLE_PREFIX_META_DATA_KEY = "com.renlenex.social.export.api.titlePrefix";

    public static final String CLIENT_ID_META_DATA_KEY = "com.renlenex.social.export.api.clientId";

    public static final String CLIENT_SECRET_META_DATA_KEY = "com.renlenex.social.export.api.clientSecret";

    public static final String RETROFIT_API_GRANT_TYPE_KEY = "client_credentials";

    public static final String RETROFIT_API_SCOPE_KEY = "client-basic";

    public static final String FACEBOOK_API_PUBLISH_ACTIONS_PERMISSION_KEY = "publish_actions";

    public static final String RETROFIT_API_MULTIPART_FORM_KEY = "multipart/form-data";
}
