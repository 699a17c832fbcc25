/*
 * Holds three strings read from the JSON keys companyId, phoneID and hash. With no constructor
 * arguments or setters, they are filled only by Gson reflection and read through the getters.
 */
package com.telnovo.partnersminiscreentester_ble.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepName;

@Keep
@KeepName
@KeepClassMemberNames
public class ExtraData extends BaseModel {
    @Expose
    @SerializedName("companyId")
    private String companyId;
    @Expose
    @SerializedName("phoneID")
    private String phoneID;
    @Expose
    @SerializedName("hash")
    private String hash;

    public String getCompanyId() {
        return companyId;
    }

    public String getHash() {
        return hash;
    }

    public String getPhoneID() {
        return phoneID;
    }

    /**
     * Example: companyId a, phoneID b and hash c print ClassPojo [companyId = a, phoneID = b, hash
     * = c].
     */
    @Override
    public String toString() {
        return "ClassPojo [companyId = " + companyId + ", phoneID = " + phoneID + ", hash = " + hash + "]";
    }
}
