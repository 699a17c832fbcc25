/*
 * Empty supertype for model classes; it adds no fields or methods.
 */
package com.telnovo.partnersminiscreentester_ble.models;

public class BaseModel {

}
