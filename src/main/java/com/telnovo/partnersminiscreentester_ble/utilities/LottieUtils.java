/*
 * Plays a Lottie animation whose images are read from path/images/ and whose data is read from
 * path/data.json. When isLoop is set, it repeats forever. Any exception, such as a missing asset,
 * is swallowed, so the view may simply show nothing.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public class LottieUtils {
    public static void playAnimation(LottieAnimationView view, String anims_path, boolean isLoop){
        try {
            view.setImageAssetsFolder(anims_path+"/images/");
            view.setAnimation(anims_path+"/data.json");
            if (isLoop) {
                // When isLoop is false, the view's existing repeat count is left unchanged.
                view.setRepeatCount(LottieDrawable.INFINITE);
            }
            view.playAnimation();
        }catch (Exception e){
        }
    }
}
