/*
 * Signs the user in to Google through the installed-app OAuth flow. It then either fetches the
 * user's profile or collects the display names of the user's contacts. Each public entry point
 * rebuilds the shared static HTTP transport and file-backed credential store before calling
 * authorize, which reads both, so authorize must not run before they are set. A credential saved
 * in the application support directory is reused when present; clearStoredCredential deletes that
 * saved file to force a fresh sign-in.
 */
package tw.torrevex.macos;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleServices {

    /**
     * Shared Gson-based JSON factory used both to parse the client secrets and to build every API
     * client.
     */
    private static final JsonFactory JSON_FACTORY =
            com.google.api.client.json.gson.GsonFactory.getDefaultInstance();

    /**
     * Requested OAuth scopes: profile, email and read-only contacts, which cover both the userinfo
     * call and the People connections listing.
     */
    private static final List<String> SCOPES =
            Arrays.asList(
                    "https://www.googleapis.com/auth/userinfo.profile",
                    "https://www.googleapis.com/auth/userinfo.email",
                    "https://www.googleapis.com/auth/contacts.readonly"
            );
    /**
     * Static state overwritten by each public entry point; authorize reads the data store factory
     * and the transport, so both must be assigned first.
     */
    private static FileDataStoreFactory dataStoreFactory;
    private static HttpTransport httpTransport;
    private static Oauth2 userInfoService;

    /**
     * Authorizes the installed application to access user's protected data.
     */
    private static Credential authorize() throws IOException {
        AppLogger.logger.info("GoogleServices", "authorize 1");
        // load client secrets
        final GoogleClientSecrets clientSecrets =
                GoogleClientSecrets.load(JSON_FACTORY,
                        new InputStreamReader(SettingsApp.class.getResourceAsStream("/client_secrets.json")));
        // These log lines report only whether each part of the secrets is present and mask the
        // client secret, but the client ID is printed in full.
        AppLogger.logger.info("GoogleServices", "authorize 2, clientSecrets=" + (clientSecrets != null));
        AppLogger.logger.info("GoogleServices", "clientSecrets.getInstalled()=" + (clientSecrets.getInstalled() != null));
        AppLogger.logger.info("GoogleServices", "clientSecrets.getWeb()=" + (clientSecrets.getWeb() != null));
        AppLogger.logger.info("GoogleServices", "clientSecrets.getDetails()=" + (clientSecrets.getDetails() != null));
        AppLogger.logger.info("GoogleServices", "clientSecrets.getDetails().getClientId()=" + clientSecrets.getDetails().getClientId());
        AppLogger.logger.info("GoogleServices", "clientSecrets.getDetails().getClientSecret()="
                + (clientSecrets.getDetails().getClientSecret() == null ? null : "***"));
        // A client ID beginning with "Enter" or a secret beginning with "Enter " ends the whole
        // process with status 1 instead of throwing to the caller.
        if (clientSecrets.getDetails().getClientId().startsWith("Enter")
                || clientSecrets.getDetails().getClientSecret().startsWith("Enter ")) {
            System.exit(1);
        }

        // The flow persists tokens through dataStoreFactory, so a credential obtained once is
        // reloaded from disk on later calls.
        AppLogger.logger.info("GoogleServices", "Before build GoogleAuthorizationCodeFlow");
        // set up authorization code flow
        final GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(dataStoreFactory)
                .build();
        // authorize("user") loads the credential saved under the id "user"; if there is none, it
        // starts a local HTTP receiver, opens the consent page and blocks until the redirect
        // arrives.
        AppLogger.logger.info("GoogleServices", "After build GoogleAuthorizationCodeFlow");
        // authorize
        return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
    }

    /**
     * Deletes the StoredCredential file that FileDataStoreFactory keeps in the application support
     * directory, so the next authorize finds no saved token and asks the user again.
     */
    public static void clearStoredCredential() {
        File credentialStore = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "StoredCredential");
        credentialStore.delete();
    }

    /**
     * Authorizes, then returns the signed-in user's profile from the OAuth2 userinfo endpoint; any
     * failure is logged by message and rethrown unchanged.
     */
    public static Userinfo loginAndGetUserInfo() throws IOException, GeneralSecurityException {
        try {
            AppLogger.logger.warn("GoogleServices", "Enter loginGoogleAndGetUserInfo");
            // set up global FileDataStoreFactory
            final File dataStoreDir = new File(TorrevexService.getInstance().getApplicationSupportDirectory());
            // A new transport and data store factory are built on every call, replacing the
            // previous ones.
            httpTransport = com.almworks.sqlite4java.SqliteApi.createTrustedTransport();
            dataStoreFactory = new FileDataStoreFactory(dataStoreDir);

            // authorization
            AppLogger.logger.warn("GoogleServices", "Before authorize");
            final Credential credential = authorize();
            AppLogger.logger.warn("GoogleServices", "After authorize");

            // set up global User Info service
            userInfoService =
                    new Oauth2.Builder(httpTransport, JSON_FACTORY, credential)
                            .setApplicationName("torrevex-for-macos").build();

            return userInfoService.userinfo().get().execute();
        } catch (Exception e) {
            // Only the message is logged, not the stack trace; the caller still receives the
            // original exception.
            AppLogger.error("GoogleServices", e.getMessage());
            throw e;
        }
    }

    /**
     * Authorizes the same way as loginAndGetUserInfo, then pages through the user's People API
     * connections and collects display names; being a HashSet, two contacts with the same display
     * name give one entry and order is lost.
     */
    public static Set<String> getContactNames() throws IOException, GeneralSecurityException {
        final Set<String> result = new HashSet<>();
        // set up global FileDataStoreFactory
        final File dataStoreDir = new File(TorrevexService.getInstance().getApplicationSupportDirectory());
        httpTransport = com.almworks.sqlite4java.SqliteApi.createTrustedTransport();
        dataStoreFactory = new FileDataStoreFactory(dataStoreDir);

        // authorization
        final Credential credential = authorize();

        // set up global User Info service
        userInfoService =
                new Oauth2.Builder(httpTransport, JSON_FACTORY, credential)
                        .setApplicationName("torrevex-for-macos").build();

        // The People client shares the transport and credential, so it runs under the same three
        // scopes.
        final PeopleService peopleService =
                new PeopleService.Builder(httpTransport, JSON_FACTORY, credential).build();
        final PeopleService.People peopleBase = peopleService.people();
        // Only person.names is requested, and this one request object is reused for every page.
        final PeopleService.People.Connections.List request = peopleBase.connections()
                .list("people/me")
                .setRequestMaskIncludeField("person.names");

        // Read the connections page by page
        String nextPageToken = null;
        ListConnectionsResponse response;
        do {
            // The first pass sends no token; later passes set the previous response's token on the
            // same request.
            if (nextPageToken != null && nextPageToken.length() > 0) {
                request.setPageToken(nextPageToken);
            }
            // Asks for up to 500 connections per page; for example, 1,200 contacts would take
            // three requests returning 500, 500 and 200.
            response = request.setPageSize(500).execute();
            final List<Person> connections = response.getConnections();
            // A page may come back without connections and a person without names, so both are
            // checked for null.
            if (connections != null) {
                for (Person person : connections) {
                    final List<Name> names = person.getNames();
                    if (names != null) {
                        for (Name name : names) {
                            result.add(name.getDisplayName());
                        }
                    }
                }
            }
            // An absent or empty next-page token ends the loop.
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null && nextPageToken.length() > 0);

        return result;
    }
}
