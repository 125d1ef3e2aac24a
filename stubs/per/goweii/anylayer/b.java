// Stand-in for AnyLayer (per.goweii.anylayer) class DialogLayer, under the short names the code calls:
// the content layout is inflated over the activity's decor view on show (B) and removed on dismiss (g).
package per.goweii.anylayer;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class b extends c {
    private final Activity activity;
    private final SparseArray<h> clicks = new SparseArray<>();
    private int layoutId;
    private boolean outsideCancels;
    private boolean backCancels;
    private int backgroundColor;
    private g cancelListener;
    private FrameLayout container;

    b(Activity activity) {
        this.activity = activity;
    }

    public b contentView(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    /** cancelableOnTouchOutside */
    public void N(boolean cancelable) {
        outsideCancels = cancelable;
    }

    /** cancelableOnClickKeyBack */
    public void O(boolean cancelable) {
        backCancels = cancelable;
    }

    /** backgroundColorRes */
    public void M(int colorRes) {
        backgroundColor = activity.getColor(colorRes);
    }

    public void p(g listener) {
        cancelListener = listener;
    }

    public void q(h listener, int... viewIds) {
        for (int id : viewIds) clicks.put(id, listener);
    }

    /** show */
    public void B() {
        if (container != null) return;
        container = new FrameLayout(activity);
        container.setBackgroundColor(backgroundColor);
        container.setOnClickListener(v -> {
            if (outsideCancels) cancel();
        });
        View content = LayoutInflater.from(activity).inflate(layoutId, container, false);
        content.setClickable(true);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
        if (lp.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) lp.gravity = Gravity.CENTER;
        container.addView(content, lp);
        for (int i = 0; i < clicks.size(); i++) {
            h listener = clicks.valueAt(i);
            View v = content.findViewById(clicks.keyAt(i));
            if (v != null) v.setOnClickListener(view -> listener.a(this, view));
        }
        container.setFocusableInTouchMode(true);
        container.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && backCancels) cancel();
            return true;
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(container,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.requestFocus();
    }

    /** dismiss */
    public void g() {
        if (container == null) return;
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) parent.removeView(container);
        container = null;
    }

    private void cancel() {
        if (cancelListener != null) cancelListener.a(this);
        g();
    }
}
