// Stand-in for the skeleton placeholder library (Skeleton.bind(view).load(layout)...show()): show() puts the
// placeholder layout in place of the view in its parent, SkeletonScreen.hide() puts the view back. No shimmer.
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SkeletonLoader {
    private final View view;
    private int layoutId;

    private SkeletonLoader(View view) {
        this.view = view;
    }

    public static SkeletonLoader bind(View view) {
        return new SkeletonLoader(view);
    }

    public SkeletonLoader load(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    /**
     * duration, shimmer and angle ignore their arguments and only return this, whereas the library
     * uses them to configure its shimmer animation.
     */
    public SkeletonLoader duration(int millis) {
        return this;
    }

    public SkeletonLoader shimmer(boolean shimmer) {
        return this;
    }

    public SkeletonLoader angle(int angle) {
        return this;
    }

    public SkeletonScreen show() {
        ViewGroup parent = view == null ? null : (ViewGroup) view.getParent();
        if (parent == null) return new SkeletonScreen(null, null, null);
        View skeleton = LayoutInflater.from(view.getContext()).inflate(layoutId, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(skeleton, index, params);
        return new SkeletonScreen(parent, view, skeleton);
    }
}
