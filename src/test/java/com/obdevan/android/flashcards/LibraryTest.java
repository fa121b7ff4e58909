package com.obdevan.android.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.obdevan.android.flashcards.activities.EditActivity;
import com.obdevan.android.flashcards.utilities.upload.UploadFlashCardImageTask;
import com.obdevan.android.library.async.AsyncFlowControlResult;
import com.obdevan.android.library.async.AsyncFlowController;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.Profile;
import com.obdevan.android.library.model.ShareOption;
import com.obdevan.android.library.model.Token;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.ShareUtils;
import com.obdevan.android.library.utilities.StudyAidHelper;
import com.obdevan.android.library.utilities.cache.ImageCacher;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;
import com.obdevan.android.library.utilities.retrofit.ServiceGenerator;
import com.obdevan.android.stubs.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The library's token refresh, HTTP cache, share options, image upload tasks and
 * screen tracking, called as their callers call them.
 */
public class LibraryTest extends TestSupport {

    /** Lets the platform's real HttpResponseCache run in place of Robolectric's empty one. */
    @Implements(HttpResponseCache.class)
    public static class PlatformHttpResponseCache {
    }

    @Test
    public void refreshingTheTokenStoresTheAccountsTokenAndARefusalAnswersFalse() throws Exception {
        // Keeps the token that signIn stored, because Globals.token is overwritten next and the
        // asserts check that the refresh puts this same value back.
        String token = Globals.token;
        Globals.token = "expired";
        // The reply Bundle carries a success flag, and on success the test expects the refreshed
        // token in both Globals.token and the credential store to equal signIn's token.
        Bundle reply = call(handler -> ApiClient.getInstance().refreshToken(app, handler));
        assertTrue(reply.getBoolean("success"));
        assertEquals(token, Globals.token);
        assertEquals(token, CredentialStore.getCredentials(app).getToken());

        // After a wrong password is saved for the demo account, the refresh fails, and the error
        // text in the reply is the app's connection_problem_message string rather than anything
        // from the server.
        CredentialStore.saveAccount(app, ApiServer.DEMO_EMAIL, "wrong");
        reply = call(handler -> ApiClient.getInstance().refreshToken(app, handler));
        assertFalse(reply.getBoolean("success"));
        assertEquals(app.getString(R.string.connection_problem_message), reply.getString("error"));
    }

    @Test
    public void theServiceRefreshesTheTokenAndItsAuthenticatorSignsInAgainOnA401() throws Exception {
        // Starts from ServiceGenerator's reset state, so the services below are built within this
        // test.
        ServiceGenerator.reset();
        String token = Globals.token;
        // execute sends the refresh synchronously, without the handler path, and the body's
        // authentication token must match the one signIn got.
        Token refreshed = ServiceGenerator.getObdeVanService(app).refreshToken(CredentialStore.getCredentialsJson(app)).execute().body();
        assertEquals(token, refreshed.getAuthenticationToken());
        // Builds the cached service too; the test only requires that this call does not throw.
        ServiceGenerator.getObdeVanCachedService(app);

        Globals.token = "expired";
        JsonObject wrong = CredentialStore.getCredentialsJson(app);
        wrong.addProperty("password", "wrong");
        // The wrong password gets a 401, yet the asserts after it expect Globals.token and the
        // credential store to hold signIn's token again, which is the authenticator's sign-in with
        // the stored account that the test name describes.
        assertEquals(401, ServiceGenerator.getObdeVanService(app).refreshToken(wrong).execute().code());
        assertEquals(token, Globals.token);
        assertEquals(token, CredentialStore.getCredentials(app).getToken());
    }

    /**
     * The shadow set here makes HttpResponseCache run its platform code in this test only.
     */
    @Test
    @Config(shadows = PlatformHttpResponseCache.class)
    public void theHttpCacheKeepsCacheableRepliesUntilItIsDeleted() throws Exception {
        // Loads the platform's OkHttp class first; if it is absent, Class.forName throws and the
        // test stops before a cache is installed.
        Class.forName("com.android.okhttp.OkHttpClient");
        ApiClient.installCache(app);
        try {
            // With the cache still empty, this request answers with an error whose text starts
            // with "Not in the cache".
            Bundle fromCache = call(handler -> StudyAidHelper.requestUsersStudyAids(app, "FlashCardDeck", true, false, handler));
            assertTrue(fromCache.getString("error").startsWith("Not in the cache"));
            // Uploads media to get a real image URL whose GET reply the cache can keep.
            String image = uploadMedia().url;
            call(handler -> ApiClient.getInstance().doSimpleGet(app, image, handler));
            // After one GET, the cache holds some bytes and reports that URL's GET as cached for
            // empty request headers.
            assertTrue(ApiClient.getCacheSize() > 0);
            assertTrue(ApiClient.isResponseCached(image, "GET", Collections.<String, List<String>>emptyMap()));


            // Flushes pending writes before deleting; after that the size must be 0 and the entry
            // must be gone.
            ApiClient.flushCache();
            ApiClient.deleteCache();
            assertEquals(0, ApiClient.getCacheSize());
            assertFalse(ApiClient.isResponseCached(image, "GET", Collections.<String, List<String>>emptyMap()));
        } finally {
            // Deleting again in finally leaves no cache behind when an assertion above fails.
            ApiClient.deleteCache();
        }
    }

    /**
     * Registers one fake share activity per package name for the given intent with Robolectric's
     * package manager. The label is whatever follows the last dot, so com.example.notes gives
     * notes and com.twitter.android gives android.
     */
    private static void install(PackageManager packageManager, Intent intent, String... packageNames) {
        for (String packageName : packageNames) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = packageName;
            info.nonLocalizedLabel = packageName.replaceAll(".*\\.", "");
            shadowOf(packageManager).addResolveInfoForIntent(intent, info);
        }
    }

    @Test
    public void shareOptionsAreOfferedForTheMatchingInstalledApps() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // Three packages answer plain-text sends and one answers mailto; the names asserted below
        // show that notes is left out and twitter, whatsapp and mail remain, in that order.
        install(packageManager, new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.twitter.android", "com.whatsapp", "com.example.notes");
        install(packageManager, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)), "com.example.mail");

        // This local named app hides the app field, which is why the later lines write this.app.
        List<ShareOption> app = ShareUtils.getShareIntentsForApp(packageManager, "Try this", "Get it: ", "com.obdevan.android.flashcards");
        assertEquals(Arrays.asList("android", "whatsapp", "mail"), names(app));
        // Sharing the app puts the text prefix and the package name together in EXTRA_TEXT; the
        // mail option, third in the list, carries the subject and uses ACTION_SENDTO.
        assertEquals("Get it: com.obdevan.android.flashcards", app.get(0).intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Try this", app.get(2).intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_SENDTO, app.get(2).intent.getAction());

        // The deck's email subject is built from Globals.profile's name, so a profile is set
        // first.
        Globals.profile = new Profile();
        Globals.profile.setName("Demo User");
        // Study aid 7 is a FlashCardDeck, and its options keep the same names and order as the
        // app's.
        List<ShareOption> deck = ShareUtils.getShareIntentsForStudyAid(this.app, packageManager, 7, "FlashCardDeck", "Capitals of Europe");
        assertEquals(names(app), names(deck));
        Intent twitter = deck.get(0).intent;
        assertEquals("image/jpeg", twitter.getType());
        // The twitter option sends a JPEG, and its text is the public link for id 7, a newline,
        // then the title.
        assertEquals("https://www.obdevan.com/p/7\nCapitals of Europe", twitter.getStringExtra(Intent.EXTRA_TEXT));
        // The image is a content URI with read permission granted, and reading it gives at least
        // one byte.
        Uri image = twitter.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue((twitter.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = this.app.getContentResolver().openInputStream(image)) {
            assertTrue(in.readAllBytes().length > 0);
        }
        // Whatsapp gets plain text with no image stream attached.
        assertNull(deck.get(1).intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("text/plain", deck.get(1).intent.getType());
        // With an image attached, the mail option uses ACTION_SEND and shares the same URI as the
        // twitter option.
        Intent email = deck.get(2).intent;
        assertEquals("Demo User shared a flashcard deck with you", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(image, email.getParcelableExtra(Intent.EXTRA_STREAM));

        // A MindMap gets no image on its first option. Stripping everything up to the last " a "
        // and the trailing " with you" from its email subject leaves MindMap, so the subject names
        // the type.
        List<ShareOption> noImage = ShareUtils.getShareIntentsForStudyAid(this.app, packageManager, 8, "MindMap", "Cells");
        assertNull(noImage.get(0).intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("MindMap", noImage.get(2).intent.getStringExtra(Intent.EXTRA_SUBJECT).replaceAll(".* a ", "").replace(" with you", ""));
    }

    private static List<String> names(List<ShareOption> options) {
        List<String> names = new ArrayList<>();
        for (ShareOption option : options) {
            names.add(option.name);
        }
        return names;
    }

    /**
     * Its ImageCacher never returns a bitmap and keeps nothing it is given, so no cached bitmap
     * can stand in for the file at path.
     */
    private UploadFlashCardImageTask imageTask(int deckId, int cardId, String side, String path) {
        return new UploadFlashCardImageTask(app, new ImageCacher() {
            @Override
            public Bitmap getBitmapFromCache(String key) {
                return null;
            }

            @Override
            public void addBitmapToCache(String key, Bitmap bitmap) {
            }

            @Override
            public void beforeImageCached(Bitmap image, String imagePath, int imageViewId) {
            }
        }, deckId, cardId, side, path);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageTasksUploadEachSideAndTheControllerReportsTheOverallResult() throws Exception {
        // Reads the server ids of the two cards in order: France first, Spain second.
        FlashCardDeck deck = createOnServer(deck("Capitals", "France", "Paris", "Spain", "Madrid"));
        int france = server.getDeck(deck.getId()).getAsJsonArray("flash_cards").get(0).getAsJsonObject().get("id").getAsInt();
        int spain = server.getDeck(deck.getId()).getAsJsonArray("flash_cards").get(1).getAsJsonObject().get("id").getAsInt();
        File png = new File(app.getCacheDir(), "map.png");
        // Copies the asset PNG into the cache directory so the tasks get a real file path.
        Files.write(png.toPath(), app.getAssets().open("sharing_flashcarddeck.png").readAllBytes());
        // decoded once on the main thread, where Robolectric's native graphics must first load
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        // The first run has two good tasks: France's question side and Spain's answer side.
        List<UploadFlashCardImageTask> tasks = Arrays.asList(imageTask(deck.getId(), france, "question", png.getPath()),
                imageTask(deck.getId(), spain, "answer", png.getPath()));
        Object[] result = new Object[2];
        // The callback gets the overall result and a map of each task's outcome. The array lets
        // the lambda pass both out, and waitFor runs the looper until the first is set.
        new AsyncFlowController((overall, byTask) -> { result[0] = overall; result[1] = byTask; }).start(tasks);
        waitFor(() -> result[0] != null);
        assertEquals(AsyncFlowControlResult.ALL_SUCCESSFUL, result[0]);
        JsonObject spainCard = server.getDeck(deck.getId()).getAsJsonArray("flash_cards").get(1).getAsJsonObject();
        // Spain's answer now has a positive media id, and its URL lies under the environment's
        // media URL.
        assertTrue(spainCard.get("answer_media_id").getAsInt() > 0);
        assertTrue(spainCard.getAsJsonObject("mediaAnswer").get("url").getAsString().startsWith(EnvironmentHelper.getMediaUrl()));

        // Tasks with a missing file and an unknown card id 999 fail while the third succeeds, so
        // the outcomes are false, false, true and the overall result is SOME_FAILED.
        tasks = Arrays.asList(imageTask(deck.getId(), france, "answer", "/no/such/image.png"),
                imageTask(deck.getId(), 999, "question", png.getPath()), imageTask(deck.getId(), spain, "question", png.getPath()));
        // Clearing the result makes the wait below see this run's callback, not the first run's.
        result[0] = null;
        new AsyncFlowController((overall, byTask) -> { result[0] = overall; result[1] = byTask; }).start(tasks);
        waitFor(() -> result[0] != null);
        assertEquals(AsyncFlowControlResult.SOME_FAILED, result[0]);
        Map<?, ?> byTask = (Map<?, ?>) result[1];
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(byTask.get(tasks.get(0)), byTask.get(tasks.get(1)), byTask.get(tasks.get(2))));
    }

    @Test
    public void theEditorsScreenGoesToTheTrackerOfTheEnvironment() {
        // The DEMO environment picks the tracker id that the logged hit must start with.
        EnvironmentHelper.configureEnvironment(app, "DEMO");
        Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("DECK", deck("Capitals", "France", "Paris"))).setup();
        // Setting up EditActivity with a deck must log exactly one GoogleAnalytics hit, and it
        // must be for the edit screen.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).msg.startsWith("UA-00000000-2 "));
        assertTrue(hits.get(0).msg.endsWith("screen=Edit Flashcard Deck Screen"));
    }
}
