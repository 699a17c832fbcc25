/*
 * Maps a JSON record with the keys extra_data, cid, ip, time and id, where extra_data nests an
 * ExtraData object. Only extraData has a getter. The other four values show up only in toString,
 * which also prints the nested ExtraData through its own toString.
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
public class LinkModel extends BaseModel {
    @Expose
    @SerializedName("extra_data")
    private ExtraData extraData;
    @Expose
    @SerializedName("cid")
    private String cid;
    @Expose
    @SerializedName("ip")
    private String ip;

    @Expose
    @SerializedName("time")
    private String time;

    @Expose
    @SerializedName("id")
    private String id;

    public ExtraData getExtraData() {
        return extraData;
    }

    @Override
    public String toString() {
        return "ClassPojo [extra_data = " + extraData + ", ip = " + ip + ", id = " + id + ", time = " + time + ", cid = " + cid + "]";
    }
}
