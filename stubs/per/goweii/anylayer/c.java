// Stand-in for AnyLayer (per.goweii.anylayer) class Layer, under the short names the code calls: the listener types.
package per.goweii.anylayer;

import android.view.View;

public abstract class c {
    /** Called when the user cancels the layer (touch outside or back key, as allowed). */
    public interface g {
        void a(c layer);
    }

    /** Click on a view of the layer, registered by id. */
    public interface h {
        void a(c layer, View v);
    }
}
