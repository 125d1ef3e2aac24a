// Stand-in for AnyLayer (per.goweii.anylayer) class AnyLayer, under the short name the code calls: the dialog factory.
package per.goweii.anylayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class a {
    public static b dialog(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return new b((Activity) context);
    }
}
