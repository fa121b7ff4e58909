package com.obdevan.android.flashcards;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.obdevan.android.flashcards.activities.HomeActivity;
import com.obdevan.android.flashcards.common.MyApplication;
import com.obdevan.android.flashcards.utilities.creation.FlashCardBuilder;
import com.obdevan.android.flashcards.utilities.creation.FlashCardLayoutHelper;
import com.google.gson.Gson;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.Media;
import com.obdevan.android.library.model.StudyAidListing;
import com.obdevan.android.library.model.StudyAidVisibility;
import com.obdevan.android.library.model.Token;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;
import com.obdevan.android.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start share: the server stand-in on the port of the api_base_url
 * setting (three decks a user), its demo account signed in as a sign-in screen would, decks made
 * through the app's own builders and managers, and waiting for work on other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected MyApplication app;
    protected ApiServer server;

    @Before
    public void startServerAndSignIn() throws Exception {
        // Robolectric builds a fresh application for each test, so the server and sign-in are set
        // up again every time.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        server = startServer(app, 3);
        signIn(app);
    }

    @After
    public void stopServer() {
        // Frees the port for the next test's server.
        server.stop();
    }

    public static ApiServer startServer(Context context, int deckLimit) {
        // The port is whatever follows the last colon of api_base_url, e.g. a value ending in
        // ":8080" gives 8080. The setting must therefore end in the port, with no path.
        int port = Integer.parseInt(context.getString(R.string.api_base_url).replaceAll(".*:", ""));
        return new ApiServer(port, deckLimit).start();
    }

    public static void signIn(Context context) throws Exception {
        // Posts the demo email and password as JSON. A 4xx or 5xx reply makes getInputStream
        // throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_base_url) + "/api/v1/authentication").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("email", ApiServer.DEMO_EMAIL).put("password", ApiServer.DEMO_PASSWORD)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        Token token = new Token(new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        // Both the account and the token are stored, because a later refresh signs in again from
        // the stored account.
        CredentialStore.saveAccount(context, ApiServer.DEMO_EMAIL, ApiServer.DEMO_PASSWORD);
        CredentialStore.saveCredentials(context, token);
        Globals.token = token.getAuthenticationToken();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition, then idles the main looper and sleeps 10 ms, so
        // callbacks posted from other threads get run. It fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the step with the background work that it starts held back, then lets that work end. */
    public static void holdBackgroundWork(Runnable step) throws Exception {
        List<Runnable> held = new ArrayList<>();
        // While the step runs, AsyncTasks are queued into held instead of starting.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        step.run();
        // Restored before the held tasks run, so work they start themselves runs at once.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            ((Future<?>) task).get();
        }
        // Delivers the results the tasks posted to the main thread.
        idle();
    }

    protected void setOnline(boolean online) {
        // A null active network reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** A deck of the signed-in user, made as the create form does, with text-only cards. */
    protected FlashCardDeck deck(String title, String... questionsAndAnswers) {
        ArrayList<FlashCard> cards = new ArrayList<>();
        int textOnly = FlashCardLayoutHelper.getTextOnlyLayout();
        // Arguments pair up as question then answer. An odd count throws on the last question.
        for (int i = 0; i < questionsAndAnswers.length; i += 2) {
            cards.add(FlashCardBuilder.makeCard(questionsAndAnswers[i], questionsAndAnswers[i + 1], textOnly, textOnly, null, null, null, null));
        }
        return FlashCardBuilder.createDeck(app, cards, null, title, "", "", StudyAidVisibility.ONLY_ME, false);
    }

    /** Creates the deck on the server through the upload manager and gives it the new id. */
    protected FlashCardDeck createOnServer(FlashCardDeck deck) throws Exception {
        Bundle reply = call(handler -> app.getUploadManager().create(app, deck, handler));
        // The reply's "response" is the server's JSON, and its id becomes the deck's id.
        deck.setId(new JSONObject(reply.getString("response")).getInt("id"));
        return deck;
    }

    /**
     * Saves the deck on the device only, as the editor does without a connection. The app's clock
     * (Robolectric's, which stands still until told) is set to the server's first.
     */
    protected void saveOnDevice(FlashCardDeck deck) throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        setOnline(false);
        call(handler -> app.getStorageManager().save(app, deck, FlashCardDeck.class, handler, null));
        // Back online, so later calls reach the server.
        setOnline(true);
    }

    /** Uploads the placeholder image as media, as the media picker does. */
    protected Media uploadMedia() throws Exception {
        byte[] png = app.getAssets().open("sharing_flashcarddeck.png").readAllBytes();
        Bundle reply = call(handler -> ApiClient.getInstance().doCallWithByteBody(app, EnvironmentHelper.getMediaUrl(), "POST", true, png, null, handler));
        return new Gson().fromJson(new JSONObject(reply.getString("response")).getJSONObject("media").toString(), Media.class);
    }

    /** Makes a call that answers a handler and waits for its reply. */
    protected static Bundle call(java.util.function.Consumer<Handler> request) throws InterruptedException {
        Bundle[] reply = new Bundle[1];
        // Handler() binds to the calling thread's looper, here the main one, which waitFor keeps
        // idling. getData() never returns null, so any message ends the wait.
        request.accept(new Handler() {
            @Override
            public void handleMessage(Message message) {
                reply[0] = message.getData();
            }
        });
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    protected static HomeActivity home() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The extra idle lets the list show what arrived with the last load.
        waitFor(() -> home.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        idle();
        return home;
    }

    protected static List<String> titles(HomeActivity home) {
        ListView list = home.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((StudyAidListing) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
