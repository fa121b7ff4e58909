/*
 * Robolectric tests of HomeActivity's deck list as it combines server decks with copies saved on
 * the device. They cover an empty start, an offline start, an unreachable server, and the upload
 * of device copies that are newer than the server's. The last test calls SyncManager.needsUpload
 * directly, so it can see how the update time and an upload in progress affect the decision. All
 * the tests use TestSupport's server and helpers.
 */
package com.obdevan.android.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obdevan.android.flashcards.activities.HomeActivity;
import com.obdevan.android.flashcards.fragments.HomeFragment;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.StudyAidListing;
import com.obdevan.android.library.utilities.creation.upload.SyncManager;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The home list at start, without a connection, and the sync of decks changed on the
 * device.
 */
public class HomeTest extends TestSupport {

    @Test
    public void startShowsTheServerListingMergedWithTheUsersDecksOnTheDevice() throws Exception {
        HomeActivity empty = home();
        // With no decks anywhere, the empty message shows in place of the list.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty_message).getVisibility());
        assertEquals(View.GONE, empty.findViewById(android.R.id.list).getVisibility());

        createOnServer(deck("Capitals", "France", "Paris"));
        saveOnDevice(deck("Rivers", "Longest", "Nile"));
        FlashCardDeck someoneElses = deck("Not mine");
        // A device deck with author id 2 is expected to stay out of the list, so only Capitals and
        // Rivers appear.
        someoneElses.setAuthorId(2);
        saveOnDevice(someoneElses);

        HomeActivity home = home();
        // The server deck comes first, followed by the deck that exists only on the device.
        assertEquals(Arrays.asList("Capitals", "Rivers"), titles(home));
        assertEquals(View.GONE, home.findViewById(R.id.tv_empty_message).getVisibility());
        leaveBeforeTheDecksArrive();
    }

    @Test
    public void withoutAConnectionTheDecksOnTheDeviceShow() throws Exception {
        FlashCardDeck capitals = createOnServer(deck("Capitals", "France", "Paris"));
        saveOnDevice(capitals);
        setOnline(false);

        HomeActivity home = home();
        assertEquals(Collections.singletonList("Capitals"), titles(home));
        TextView details = home.findViewById(R.id.tv_details);
        // A row shown offline has the saved-on-device text as its details.
        assertEquals(home.getString(R.string.saved_on_device), details.getText().toString());
        leaveBeforeTheDecksArrive();
    }

    private static void leaveBeforeTheDecksArrive() throws Exception {
        // Puts another home activity through create to destroy inside holdBackgroundWork, so the
        // test finishes with that screen already torn down.
        holdBackgroundWork(() -> Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy());
    }

    @Test
    public void aDeckChangedOnTheDeviceIsUploadedAndTheListReloadsOnce() throws Exception {
        FlashCardDeck capitals = createOnServer(deck("Capitals"));
        // The card is added only to the device copy, so the server reaching one card shows the
        // upload happened.
        capitals.getFlashCards().add(deck("", "Spain", "Madrid").getFlashCards().get(0));
        saveOnDevice(capitals);

        HomeActivity home = home();
        waitFor(() -> server.getDeck(capitals.getId()).getAsJsonArray("flash_cards").size() == 1);
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // totalToUpdate reaching 0 means every pending upload has finished before the list is
        // checked.
        waitFor(() -> fragment.totalToUpdate == 0);
        JsonObject card = server.getDeck(capitals.getId()).getAsJsonArray("flash_cards").get(0).getAsJsonObject();
        assertEquals("Madrid", card.get("answer").getAsString());
        assertEquals(Collections.singletonList("Capitals"), titles(home));
        assertEquals(home.getString(R.string.study_aid_uploaded_message, "Capitals"), ShadowToast.getTextOfLatestToast());

        // After a pause, an unchanged updated_at shows the reload did not start a second upload of
        // the same deck.
        long updated = server.getDeck(capitals.getId()).get("updated_at").getAsLong();
        Thread.sleep(200);
        idle();
        assertEquals(updated, server.getDeck(capitals.getId()).get("updated_at").getAsLong());
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndTheDecksOnTheDevice() throws Exception {
        saveOnDevice(createOnServer(deck("Capitals", "France", "Paris")));
        server.stop();

        HomeActivity home = home();
        assertEquals(Collections.singletonList("Capitals"), titles(home));
        // The error dialog is showing while the list still lists the device copy.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server = startServer(app, 3);
    }

    @Test
    public void onlyADeviceCopyNewerThanTheServerAndNotBeingUploadedNeedsUpload() throws Exception {
        FlashCardDeck capitals = createOnServer(deck("Capitals"));
        // Matching the server's updated_at makes the device copy current, so it needs no upload; 1
        // more makes it newer.
        capitals.setUpdatedAt(server.getDeck(capitals.getId()).get("updated_at").getAsLong());
        StudyAidListing listing = new StudyAidListing(capitals);
        assertFalse(SyncManager.needsUpload(capitals, listing));
        capitals.setUpdatedAt(listing.getUpdatedAt() + 1);
        assertTrue(SyncManager.needsUpload(capitals, listing));
        // Once an update is registered with the upload manager, needsUpload is false; removeUpload
        // drops that record and the copy needs upload again.
        app.getUploadManager().update(app, capitals, new android.os.Handler());
        assertFalse(SyncManager.needsUpload(capitals, listing));
        UploadManager.removeUpload(capitals.getId());
        assertTrue(SyncManager.needsUpload(capitals, listing));
    }
}
