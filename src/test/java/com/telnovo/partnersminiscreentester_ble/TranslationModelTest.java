/*
 * Parses translation JSON with Gson into a TranslationModel and checks that present texts come
 * through unchanged, while an empty or absent text gives back a key.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.telnovo.partnersminiscreentester_ble.models.TranslationModel;

import org.junit.Test;

public class TranslationModelTest {

    @Test
    public void missingOrEmptyTextGivesTheKey() {
        TranslationModel model = new Gson().fromJson(
                "{\"bst_tilt_center_ball\": \"Tilt\", \"bst_be_steady_error\": \"\", \"global_go_to_store_text\": \"Store\"}",
                TranslationModel.class);
        assertEquals("Tilt", model.getBst_tilt_center_ball());
        // An empty string counts as missing, so the key comes back.
        assertEquals("bst_be_steady_error", model.getBst_be_steady_error());
        assertEquals("bst_dont_move_instruction", model.getBst_dont_move_instruction());
        assertEquals("Store", model.getGlobal_go_to_store_text());
        // Without JSON the store text falls back to bst_go_to_store_btn, a key that differs from
        // the getter's name.
        assertEquals("bst_go_to_store_btn", new TranslationModel().getGlobal_go_to_store_text());
    }
}
