/*
 * Wraps the JSON translations array as a list of TranslationModel. The field has no initializer,
 * so getTranslations returns null unless deserialization filled it; otherwise it returns the
 * stored list itself.
 */
package com.telnovo.partnersminiscreentester_ble.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepName;

@Keep
@KeepName
@KeepClassMemberNames
public class Languages extends BaseModel {
    @Expose
    @SerializedName("translations")
    private ArrayList<TranslationModel> translations;


    public ArrayList<TranslationModel> getTranslations() {
        return translations;
    }

}
