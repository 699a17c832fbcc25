/*
 * Gives TesterKey value equality without properties: any TesterKey equals any other and all of
 * them hash to 1, so a set of them holds at most one.
 */
package com.telnovo.partnersminiscreentester_ble.fragments.tester_fragment.tester_key;

/**
 * What AutoValue generates for TesterKey: it has no properties, so all instances are equal.
 */
abstract class $AutoValue_TesterKey extends TesterKey {

  $AutoValue_TesterKey() {
  }

  @Override
  public String toString() {
    return "TesterKey{}";
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof TesterKey;
  }

  @Override
  public int hashCode() {
    return 1;
  }

}
