/*
 * Holds a status string and an items list, mapped from the JSON keys status and items. Values are
 * set only through the constructor, as no setter exists. The ProGuard keep annotations keep the
 * constructor and getters under their names.
 */
package com.telnovo.partnersminiscreentester_ble.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepName;

@KeepClassMemberNames
public class BrokenScreenStatus extends BaseModel {

    @Expose
    @SerializedName("items")
    private List<Object> labzBrokenScreenItem;
    @Expose
    @SerializedName("status")
    private String status;

    @Keep
    @KeepName
    public BrokenScreenStatus(String status, List<Object> labzBrokenScreenItem) {
        this.status = status;
        this.labzBrokenScreenItem = labzBrokenScreenItem;
    }

    @Keep
    @KeepName
    public List<Object> getLabzBrokenScreenItem() {
        return labzBrokenScreenItem;
    }

    @Keep
    @KeepName
    public String getStatus() {
        return status;
    }

    /**
     * Prints only status, e.g. BrokenScreenStatus{status='ok'}, and leaves out the items list.
     */
    @Override
    public String toString() {
        return "BrokenScreenStatus{" +
                "status='" + status + '\'' +
                '}';
    }
}
