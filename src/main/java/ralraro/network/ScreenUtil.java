/*
 * Asks PowerManager whether the device is interactive, through Global's context. With no context
 * or no power service the answer is false, indistinguishable from a screen that is off.
 */
package ralraro.network;

import android.content.Context;
import android.os.PowerManager;

import com.tencent.base.Global;

public class ScreenUtil {

    /**
     * Whether the device is interactive (screen on); false when it cannot be told.
     */
    public static boolean isScreenOn() {
        Context context = Global.getContext();
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }
}
