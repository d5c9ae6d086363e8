package fpscounter;

import android.view.Gravity;

/**
 * Where the FPS overlay window sits on screen: the top end corner.
 */
public class GravityProvider {
    public final int gravity = Gravity.TOP | Gravity.END;
}
