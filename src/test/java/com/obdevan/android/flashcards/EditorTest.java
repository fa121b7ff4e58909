/*
 * Robolectric tests that drive EditActivity, and HomeActivity where a flow starts there, against
 * the test server from TestSupport. They check both the views and what the server and the device
 * files hold afterwards. Private helpers wrap ActivityController steps and view lookups. Each
 * helper reads the current editor through the shared controller field, and every call to open
 * replaces that field. Checks on the server, files and toasts poll with waitFor until the expected
 * state appears.
 */
package com.obdevan.android.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obdevan.android.flashcards.activities.EditActivity;
import com.obdevan.android.flashcards.activities.HomeActivity;
import com.obdevan.android.library.media.MediaPickerActivity;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.Media;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The deck editor, opened from the home screen as the user does.
 */
public class EditorTest extends TestSupport {

    /**
     * Holds the most recently opened editor; open replaces it, so card, index, click and menu act
     * on the latest activity, including after recreate.
     */
    private ActivityController<EditActivity> controller;

    private EditActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle that follows lets posted work settle before tests read views.
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private EditActivity open(FlashCardDeck deck) {
        // The deck goes in as the "DECK" extra; the offline check below reads that same key back
        // from the intent the home list starts.
        return open(new Intent().putExtra("DECK", deck));
    }

    /** Leaves the editor as pressing home does, which saves the deck. */
    private void leave() {
        // Pause and stop, with no destroy, keep the controller usable; the image test uses the
        // same pair and then restarts the editor.
        controller.pause().stop();
        idle();
    }

    private View card() {
        // The card shown is the fragment's view in R.id.container, so after a move, insert, delete
        // or recreate this finds the views of the current card.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly with no key events; an empty string leaves that side blank, which the
     * validation test relies on.
     */
    private void type(String question, String answer) {
        ((EditText) card().findViewById(R.id.et_question_text_content)).setText(question);
        ((EditText) card().findViewById(R.id.et_answer_text_content)).setText(answer);
    }

    private void click(int id) {
        // Looks the id up in the activity, not the card, so it reaches the navigation buttons
        // btn_0 to btn_4 outside the card fragment.
        controller.get().findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        // Robolectric's clickMenuItem fires the options item as if the user had chosen it from the
        // action bar or overflow.
        shadowOf(controller.get()).clickMenuItem(id);
        idle();
    }

    private void assertFullAlpha(int... ids) {
        for (int id : ids) {
            ImageView button = controller.get().findViewById(id);
            // A delta of 0 demands exactly 1; dimmed buttons in these tests read 0.4, so this
            // tells an active button from a dimmed one.
            assertEquals(1f, button.getAlpha(), 0);
            assertEquals(255, button.getImageAlpha());
        }
    }

    private String index() {
        // The label reads like "2 of 3": the position counted from 1, then the number of cards.
        return ((TextView) controller.get().findViewById(R.id.tv_index)).getText().toString();
    }

    private static void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String dialogMessage() {
        // Callers compare this message whole or by prefix, suffix or substring, depending on how
        // much of the dialog text is fixed.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private JsonArray serverCards(int id) {
        // Gives the cards as the server stores them for that deck, in array order.
        return server.getDeck(id).getAsJsonArray("flash_cards");
    }

    private Intent nextStarted(Activity activity) throws InterruptedException {
        // Waits until the activity has started something, then takes that intent off the queue, so
        // the next call sees the one after it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theCreateFormOpensTheEditorWhichCreatesTheDeckOnTheServer() throws Exception {
        HomeActivity home = home();
        // The create button on the home screen shows the form dialog that is read as the latest
        // dialog on the next line.
        home.findViewById(R.id.btn_create_study_aid).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_title)).setText("Capitals");
        ((EditText) form.findViewById(R.id.et_tags)).setText("geography");
        // Only the copyable box is clicked; the server's deck is still expected to come out
        // private.
        form.findViewById(R.id.cb_copyable).performClick();
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);

        Intent editor = nextStarted(home);
        // Opening the editor and recreating it in landscape both run inside holdBackgroundWork; a
        // deck count of 1 at the end shows the recreate made no second deck.
        holdBackgroundWork(() -> {
            open(editor);
            RuntimeEnvironment.setQualifiers("+land");
            controller.recreate();
        });
        // The first deck created on a fresh test server is expected to get id 1.
        JsonObject deck = server.getDeck(1);
        assertEquals("Capitals", deck.get("title").getAsString());
        assertEquals("geography", deck.get("cached_tag_list").getAsString());
        assertTrue(deck.get("is_private").getAsBoolean());
        assertTrue(deck.get("copyable").getAsBoolean());
        type("France", "Paris");
        leave();
        // The typed card is the new deck's first; leaving uploads it, so the server ends with
        // exactly one card.
        waitFor(() -> serverCards(1).size() == 1);
        assertEquals(1, server.deckCount());
    }

    @Test
    public void aDeckPastTheUsersLimitShowsTheServersMessageAndCloses() throws Exception {
        // Three decks reach the limit that the server's message names below; startServer elsewhere
        // in these tests is given the same 3.
        for (int i = 0; i < 3; i++) {
            createOnServer(deck("Deck " + i));
        }
        // With no DECK extra, a TITLE and a visibility make the editor create a new deck as it
        // opens.
        EditActivity edit = open(new Intent().putExtra("TITLE", "One too many").putExtra("STUDY_AID_VISIBILITY", "WWW"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("You have reached your limit of 3 flashcard decks.", dialogMessage());
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // Accepting the message closes the editor, and the count staying at 3 shows that no fourth
        // deck was stored.
        assertTrue(edit.isFinishing());
        assertEquals(3, server.deckCount());
    }

    @Test
    public void tappingADeckOpensItWithItsCardsWhetherOnTheServerOrTheDevice() throws Exception {
        createOnServer(deck("Capitals", "France", "Paris", "Spain", "Madrid"));
        HomeActivity home = home();
        ListView list = home.findViewById(android.R.id.list);
        // Clicks the first row, which is Capitals because it is the only deck.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = nextStarted(home);
        // The default true makes the check fail if the extra is missing, so the home list has to
        // send PREVIEW false explicitly.
        assertFalse(intent.getBooleanExtra("PREVIEW", true));
        open(intent);
        assertEquals("France", text(R.id.et_question_text_content));
        assertEquals("Paris", text(R.id.et_answer_text_content));
        // "1 of 2": the deck has two cards and the editor starts on the first.
        assertEquals("1 of 2", index());

        saveOnDevice(deck("Rivers", "Longest", "Nile"));
        // Offline, the home list opens the device copy, and the parcel in the intent has to carry
        // its cards, which the answer check proves.
        setOnline(false);
        home = home();
        list = home.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FlashCardDeck rivers = nextStarted(home).getParcelableExtra("DECK");
        assertEquals("Nile", rivers.getFlashCards().get(0).getAnswer());
    }

    @Test
    public void aPreviewIsReadOnly() throws Exception {
        open(new Intent().putExtra("DECK", createOnServer(deck("Capitals", "France", "Paris"))).putExtra("PREVIEW", true));
        assertFalse(card().findViewById(R.id.et_question_text_content).isEnabled());
        // setText works even on a disabled field, so leaving has to keep France on the server for
        // the preview to count as read-only.
        type("Italy", "Rome");
        leave();
        waitFor(() -> serverCards(1).size() == 1);
        assertEquals("France", serverCards(1).get(0).getAsJsonObject().get("question").getAsString());
    }

    @Test
    public void aCardIsTypedFlippedAndCheckedForAnEmptySide() throws Exception {
        open(createOnServer(deck("Capitals", "France", "Paris")));
        // Inserting after the only card adds a blank card at position 2, which becomes the current
        // card.
        menu(R.id.action_insert_card);
        type("Spain", "");
        // btn_1 steps back a card, but with the answer empty it stays on "2 of 2" and shows a
        // dialog naming only the missing answer.
        click(R.id.btn_1);
        assertEquals("2 of 2", index());
        assertTrue(dialogMessage().contains(controller.get().getString(R.string.validation_enter_answer_message)));
        assertFalse(dialogMessage().contains(controller.get().getString(R.string.validation_enter_question_message)));

        // btn_2 flips the card, so the ViewFlipper shows child 1, the answer side.
        click(R.id.btn_2);
        assertEquals(1, ((ViewFlipper) card().findViewById(R.id.vf_card_flippper)).getDisplayedChild());
        type("Spain", "Madrid");
        // With both sides filled, stepping back to card 1 is allowed.
        click(R.id.btn_1);
        assertEquals("1 of 2", index());
        // btn_3 moves on to card 2, which still shows the answer side it was flipped to.
        click(R.id.btn_3);
        assertEquals(1, ((ViewFlipper) card().findViewById(R.id.vf_card_flippper)).getDisplayedChild());
    }

    @Test
    public void theButtonsMoveBetweenCardsAndCardsAreInsertedAndDeleted() throws Exception {
        open(createOnServer(deck("Numbers", "One", "1", "Two", "2", "Three", "3")));
        assertEquals("1 of 3", index());
        // On the first card btn_0 and btn_1 are dimmed to 0.4 and btn_3 and btn_4 are at full
        // alpha; the checks below show the dimming following the position.
        assertEquals(0.4f, controller.get().findViewById(R.id.btn_0).getAlpha(), 0);
        assertEquals(0.4f, controller.get().findViewById(R.id.btn_1).getAlpha(), 0);
        assertFullAlpha(R.id.btn_3, R.id.btn_4);
        click(R.id.btn_3);
        assertEquals("2 of 3", index());
        assertFullAlpha(R.id.btn_0, R.id.btn_1, R.id.btn_3, R.id.btn_4);
        assertEquals("Two", text(R.id.et_question_text_content));
        click(R.id.btn_4);
        assertEquals("3 of 3", index());
        assertEquals(0.4f, controller.get().findViewById(R.id.btn_4).getAlpha(), 0);
        // btn_0 jumps straight back to the first card from the third.
        click(R.id.btn_0);
        assertEquals("One", text(R.id.et_question_text_content));
        assertFullAlpha(R.id.btn_3, R.id.btn_4);

        // The new blank card goes in after card 1, so Two and Three shift to positions 3 and 4.
        menu(R.id.action_insert_card);
        assertEquals("2 of 4", index());
        assertEquals("", text(R.id.et_question_text_content));
        type("One and a half", "1.5");
        // Deleting the current card removes the inserted one and shows the card after it, Two, at
        // position 2 again.
        menu(R.id.action_delete_card);
        assertEquals("2 of 3", index());
        assertEquals("Two", text(R.id.et_question_text_content));
        leave();
        waitFor(() -> serverCards(1).size() == 3);
        // Index 1 of the server array is the second card, so Two keeping that slot shows the
        // insert and delete left the order unchanged.
        assertEquals("Two", serverCards(1).get(1).getAsJsonObject().get("question").getAsString());
    }

    /**
     * Sends the four drag events in order to one zone, with the question image view as the local
     * state; the remove zone belongs to the activity and the other zones to the card.
     */
    private void drop(int zoneId) {
        View image = card().findViewById(R.id.iv_question_image_content);
        View zone = zoneId == R.id.layout_remove ? controller.get().findViewById(zoneId) : card().findViewById(zoneId);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            zone.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, image, null, null, null, null, true));
        }
        idle();
    }

    @Test
    public void anImagePickedFromTheMenuIsUploadedAndShownAtTheBottomOfTheSide() throws Exception {
        EditActivity edit = open(createOnServer(deck("Capitals", "France", "Paris")));
        // Records updated_at before the pick, so the later check shows that uploading through the
        // picker left the deck itself unchanged.
        long created = server.getDeck(1).get("updated_at").getAsLong();
        menu(R.id.action_add_image);
        Intent pick = nextStarted(edit);
        // The editor is stopped by hand, as leaving for the picker activity would do, and the
        // picker is then driven with its own controller.
        controller.pause().stop();
        ActivityController<MediaPickerActivity> picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup();
        Intent getContent = shadowOf(picker.get()).getNextStartedActivity();
        // The picker starts a content request open to any image type.
        assertEquals("image/*", getContent.getType());
        File image = new File(app.getCacheDir(), "map.png");
        // Copies a bundled asset into the cache so that the result can point at a real file URI.
        Files.write(image.toPath(), app.getAssets().open("sharing_flashcarddeck.png").readAllBytes());
        shadowOf(picker.get()).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals(created, server.getDeck(1).get("updated_at").getAsLong());

        // The picker's result intent goes back to the editor as the answer to its pick request,
        // then the editor comes back to the front.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        controller.restart().resume();
        idle();
        FlashCard card = edit.getFlashCard(0);
        assertTrue(card.hasQuestionImage());
        // A newly added image starts in the bottom-aligned layout.
        assertEquals("bottom_align_image", card.getQuestionLayout());
        leave();
        // Polls until the server's first card carries the media, then checks that its media id
        // matches the card on the device.
        waitFor(() -> serverCards(1).get(0).getAsJsonObject().has("mediaQuestion"));
        assertEquals(card.question_media_id, serverCards(1).get(0).getAsJsonObject().get("question_media_id").getAsInt());
    }

    @Test
    public void draggingTheImageOntoADropZoneLaysOutTheSide() throws Exception {
        EditActivity edit = open(createOnServer(deck("Capitals", "France", "Paris")));
        // Uploads media directly and loads it into the editor, without going through the picker.
        Media media = uploadMedia();
        edit.loadBitmap(media);
        idle();
        assertEquals("bottom_align_image", edit.getFlashCard(0).getQuestionLayout());
        // The two arrays pair up by index: left to left_align_image, top to top_align_image, right
        // to right_align_image and center to image_only.
        int[] zones = {R.id.left, R.id.top, R.id.right, R.id.center};
        String[] layouts = {"left_align_image", "top_align_image", "right_align_image", "image_only"};
        for (int i = 0; i < zones.length; i++) {
            drop(zones[i]);
            assertEquals(layouts[i], edit.getFlashCard(0).getQuestionLayout());
            // Each new layout keeps the same media id; only the placement changes.
            assertEquals(media.id, edit.getFlashCard(0).question_media_id);
        }
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_controls).getVisibility());
        // Dropping onto the remove zone clears the image completely: the layout falls back to
        // text_only and mediaQuestion becomes null.
        drop(R.id.layout_remove);
        assertEquals("text_only", edit.getFlashCard(0).getQuestionLayout());
        assertFalse(edit.getFlashCard(0).hasQuestionImage());
        assertNull(edit.getFlashCard(0).mediaQuestion);
    }

    @Test
    public void leavingSavesOnTheDeviceAndTheServerAndARotationKeepsTheEdits() throws Exception {
        open(createOnServer(deck("Capitals", "France", "Paris")));
        menu(R.id.action_insert_card);
        type("Spain", "Madrid");
        // The recreate in landscape keeps the position and the typed text, while the server still
        // has one card because nothing is saved before leaving.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        idle();
        assertEquals("2 of 2", index());
        assertEquals("Spain", text(R.id.et_question_text_content));
        assertEquals(1, serverCards(1).size());

        leave();
        // Leaving uploads the deck and shows the upload toast with the deck's title.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.study_aid_uploaded_message, "Capitals"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverCards(1).size());
        JsonObject second = serverCards(1).get(1).getAsJsonObject();
        // The server counts positions from 0, so the second card has position 1.
        assertEquals(1, second.get("position").getAsInt());
        assertEquals("Madrid", second.get("answer").getAsString());
        assertEquals("Spain", second.get("question").getAsString());
        // The device copy is a JSON file named after the deck's title under study_aids.
        File file = new File(app.getFilesDir(), "study_aids/Capitals.json");
        waitFor(file::exists);
        String saved = new String(Files.readAllBytes(file.toPath()));
        assertTrue(saved.contains("Madrid"));
    }

    @Test
    public void backChecksTheCardsAndAnUnfinishedNewDeckCanBeDiscarded() throws Exception {
        open(createOnServer(deck("Capitals", "France", "Paris")));
        menu(R.id.action_insert_card);
        // Back with a blank inserted card shows the card-not-valid message, and the editor stays
        // open.
        controller.get().onBackPressed();
        assertTrue(dialogMessage().startsWith(app.getString(R.string.validation_card_not_valid_message)));
        assertFalse(controller.get().isFinishing());

        // A second editor creates the new deck "Draft" on opening; waiting for two decks makes
        // sure it exists before back is pressed.
        EditActivity draft = open(new Intent().putExtra("TITLE", "Draft").putExtra("STUDY_AID_VISIBILITY", "GO_CONQR_USERS"));
        waitFor(() -> server.deckCount() == 2);
        idle();
        draft.onBackPressed();
        // For an unfinished new deck, back asks whether to discard it, and accepting deletes it
        // from the server, leaving one deck.
        assertTrue(dialogMessage().endsWith(app.getString(R.string.validation_discard_message)));
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(draft.isFinishing());
        waitFor(() -> server.deckCount() == 1);
    }

    @Test
    public void discardingChangesLeavesWithoutSaving() throws Exception {
        EditActivity edit = open(createOnServer(deck("Capitals", "France", "Paris")));
        type("Italy", "Rome");
        menu(R.id.action_discard_changes);
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // Leaving after the discard should save nothing; the 200 ms sleep gives a save the chance
        // to run before the checks.
        leave();
        Thread.sleep(200);
        assertEquals("France", serverCards(1).get(0).getAsJsonObject().get("question").getAsString());
        assertFalse(new File(app.getFilesDir(), "study_aids/Capitals.json").exists());
    }

    @Test
    public void aDeckIsDeletedFromTheServerAndTheDeviceFromTheEditorAndTheHomeList() throws Exception {
        FlashCardDeck capitals = createOnServer(deck("Capitals", "France", "Paris"));
        // The deck is on both the server and the device, so the delete has to clear both.
        saveOnDevice(capitals);
        EditActivity edit = open(capitals);
        menu(R.id.action_delete_study_aid);
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(edit::isFinishing);
        assertEquals(0, server.deckCount());
        // The device file is removed after the server deck, so this is polled separately.
        waitFor(() -> !new File(app.getFilesDir(), "study_aids/Capitals.json").exists());

        createOnServer(deck("Rivers", "Longest", "Nile"));
        HomeActivity home = home();
        overflow(home, R.string.action_delete);
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.deckCount() == 0);
        // Deleting the only deck from the home list leaves it empty, so the empty message shows.
        waitFor(() -> home.findViewById(R.id.tv_empty_message).getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the overflow popup of the first row and calls its listener with the item whose id
     * equals the string resource id passed in.
     */
    private static void overflow(HomeActivity home, int item) {
        ListView list = home.findViewById(android.R.id.list);
        list.getChildAt(0).findViewById(R.id.btn_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void playSavesAndUpdatesTheDeckThenHandsItToThePlayer() throws Exception {
        EditActivity edit = open(createOnServer(deck("Capitals", "France", "Paris")));
        type("Italy", "Rome");
        // Play first saves: the server has Italy and the upload toast shows by the time the player
        // intent has started.
        menu(R.id.action_play_study_aid);
        Intent play = nextStarted(edit);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The player intent views a link that ends with the deck's id, 1.
        assertEquals("https://www.obdevan.com/p/1", play.getDataString());
        assertEquals("Italy", serverCards(1).get(0).getAsJsonObject().get("question").getAsString());
        assertEquals(app.getString(R.string.study_aid_uploaded_message, "Capitals"), ShadowToast.getTextOfLatestToast());

        HomeActivity home = home();
        // The home list's play item opens the same link for the deck.
        overflow(home, R.string.action_play);
        assertEquals("https://www.obdevan.com/p/1", nextStarted(home).getDataString());
    }

    @Test
    public void anUpdateTheServerRefusesOrCannotTakeIsReported() throws Exception {
        FlashCardDeck unknown = deck("Lost", "France", "Paris");
        // An id the server does not know makes the update on leave fail, which is reported as a
        // toast naming the deck.
        unknown.setId(99);
        open(unknown);
        leave();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.study_aid_upload_failed_message, "Lost"), ShadowToast.getTextOfLatestToast());

        open(createOnServer(deck("Capitals", "France", "Paris")));
        // With the server stopped, leaving shows a dialog whose message begins with the connection
        // exception.
        server.stop();
        leave();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogMessage().startsWith("java.net.ConnectException"));
        // A fresh server with the same limit of 3 takes the place of the stopped one in the shared
        // field.
        server = startServer(app, 3);
    }
}
