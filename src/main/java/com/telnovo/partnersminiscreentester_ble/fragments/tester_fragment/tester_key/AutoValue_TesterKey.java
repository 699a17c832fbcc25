/*
 * Concrete TesterKey with Parcelable support; since the key has no properties, writeToParcel
 * writes nothing and the Parcel constructor reads nothing.
 */
package com.telnovo.partnersminiscreentester_ble.fragments.tester_fragment.tester_key;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_TesterKey extends $AutoValue_TesterKey {

  public static final Parcelable.Creator<AutoValue_TesterKey> CREATOR
      = new Parcelable.Creator<AutoValue_TesterKey>() {
    @Override
    public AutoValue_TesterKey createFromParcel(Parcel in) {
      return new AutoValue_TesterKey(in);
    }

    @Override
    public AutoValue_TesterKey[] newArray(int size) {
      return new AutoValue_TesterKey[size];
    }
  };

  public AutoValue_TesterKey() {
    super();
  }

  /**
   * Reads nothing from in, matching the empty writeToParcel; if properties are added, both must
   * handle them in the same order.
   */
  private AutoValue_TesterKey(Parcel in) {
    super();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

}
