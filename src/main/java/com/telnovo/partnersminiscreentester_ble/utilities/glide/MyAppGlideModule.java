/*
 * Glide's annotation processor uses an AppGlideModule marked with GlideModule to generate the
 * app's Glide API.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
