package com.obdevan.android.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.obdevan.android.flashcards.common.MyApplication;
import com.obdevan.android.flashcards.model.request.UpdateDeckRequest;
import com.obdevan.android.flashcards.model.request.UpdateFlashCardDeck;
import com.obdevan.android.flashcards.model.request.UploadWaitingImageRequest;
import com.obdevan.android.flashcards.utilities.creation.FlashCardBuilder;
import com.obdevan.android.flashcards.utilities.creation.FlashCardLayoutHelper;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.StudyAidVisibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the editor's jobs rest on: layout names and ids, the image-only fallback, visibility
 * flags, position renumbering and the request JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void layoutNamesAndDropZoneIdsMapBothWays() {
        // Upper-case names map to ids, and ids map back to lower-case names.
        assertEquals(R.id.left, FlashCardLayoutHelper.getLayoutId("LEFT_ALIGN_IMAGE"));
        assertEquals("top_align_image", FlashCardLayoutHelper.getLayoutString(R.id.top));
        // Null and unknown names both give 0, and layoutHasImage reports no image for 0.
        assertEquals(0, FlashCardLayoutHelper.getLayoutId(null));
        assertEquals(0, FlashCardLayoutHelper.getLayoutId("diagonal"));
        // Text-only is layout_remove and image-only is center; center has an image without text,
        // while bottom has both.
        assertEquals(R.id.layout_remove, FlashCardLayoutHelper.getTextOnlyLayout());
        assertEquals(R.id.center, FlashCardLayoutHelper.getImageOnlyLayout());
        assertFalse(FlashCardLayoutHelper.layoutHasImage(R.id.layout_remove));
        assertFalse(FlashCardLayoutHelper.layoutHasImage(0));
        assertTrue(FlashCardLayoutHelper.layoutHasImage(R.id.center));
        assertFalse(FlashCardLayoutHelper.layoutHasImageAndText(R.id.center));
        assertTrue(FlashCardLayoutHelper.layoutHasImageAndText(R.id.bottom));
    }

    @Test
    public void aSideWithAnImageAndTextBecomesImageOnlyWhenItsTextIsCleared() {
        // The question has empty text and a left image layout, so it becomes IMAGE_ONLY; the
        // answer keeps its text and its right-aligned layout.
        FlashCard card = FlashCardBuilder.editCard(new FlashCard(), "", "Paris", R.id.left, R.id.right);
        assertEquals(FlashCardLayoutHelper.IMAGE_ONLY, card.getQuestionLayout());
        assertEquals(FlashCardLayoutHelper.RIGHT_ALIGN_IMAGE, card.getAnswerLayout());
        // Empty text with layout_remove gives TEXT_ONLY, and center stays IMAGE_ONLY.
        card = FlashCardBuilder.editCard(card, "", "", R.id.layout_remove, R.id.center);
        assertEquals(FlashCardLayoutHelper.TEXT_ONLY, card.getQuestionLayout());
        assertEquals(FlashCardLayoutHelper.IMAGE_ONLY, card.getAnswerLayout());
    }

    @Test
    public void visibilitySetsThePrivateAndPublishedFlags() {
        // One row per visibility in ordinal order, holding is_private and then published: private
        // only, neither, then published only.
        boolean[][] expected = {{true, false}, {false, false}, {false, true}};
        for (StudyAidVisibility visibility : StudyAidVisibility.values()) {
            // Passing true for copyable must show up both at the top level and inside permissions.
            JsonObject json = new com.google.gson.Gson().toJsonTree(FlashCardBuilder.createDeck(RuntimeEnvironment.getApplication(),
                    new ArrayList<FlashCard>(), null, "T", "", "", visibility, true)).getAsJsonObject();
            assertEquals(expected[visibility.ordinal()][0], json.get("is_private").getAsBoolean());
            assertEquals(expected[visibility.ordinal()][1], json.get("published").getAsBoolean());
            assertTrue(json.get("copyable").getAsBoolean());
            assertTrue(json.getAsJsonObject("permissions").get("copyable").getAsBoolean());
        }
    }

    @Test
    public void savingRenumbersThePositionsFromTheCardOrder() {
        // Positions come from list order, with the null slot still counted: first, at index 0,
        // gets 0 in place of its 7, and third, at index 2, gets 2.
        FlashCard first = new FlashCard();
        FlashCard third = new FlashCard();
        first.setPosition(7);
        FlashCardDeck deck = FlashCardBuilder.makeDeck(new ArrayList<>(Arrays.asList(first, null, third)), null);
        ((MyApplication) RuntimeEnvironment.getApplication()).getStorageManager()
                .save(RuntimeEnvironment.getApplication(), deck, FlashCardDeck.class, null, null);
        assertEquals(0, first.getPosition());
        assertEquals(2, third.getPosition());
    }

    @Test
    public void theUpdateRequestSendsIdsPositionsAndOnlyTheValuesACardHas() {
        // The answer's text is empty and its layout is layout_remove, so the request leaves out
        // answer and answer_media_id. The unsaved card's id 0, position 3 and the question's
        // fields are sent as strings.
        FlashCard card = FlashCardBuilder.makeCard("France", "", R.id.bottom, R.id.layout_remove, null, null, null, null);
        card.setPosition(3);
        card.question_media_id = 12;
        UpdateDeckRequest request = new UpdateDeckRequest();
        request.flash_card_deck = new UpdateFlashCardDeck(new ArrayList<>(Arrays.asList(card)));
        JsonObject sent = request.getRequestBody().getAsJsonObject("flash_card_deck").getAsJsonArray("flash_cards").get(0).getAsJsonObject();
        assertEquals("0", sent.get("id").getAsString());
        assertEquals("3", sent.get("position").getAsString());
        assertEquals("France", sent.get("question").getAsString());
        assertEquals("bottom_align_image", sent.get("question_layout").getAsString());
        assertEquals("12", sent.get("question_media_id").getAsString());
        assertFalse(sent.has("answer"));
        assertFalse(sent.has("answer_media_id"));

        // The image request sends the card id as a number and the side and base64 text as given.
        JsonObject image = new UploadWaitingImageRequest(5, "answer", "aGk=").getRequestBody();
        assertEquals(5, image.get("card_id").getAsInt());
        assertEquals("answer", image.get("side").getAsString());
        assertEquals("aGk=", image.get("image").getAsString());
    }
}
