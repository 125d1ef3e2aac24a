// Stand-in for the skeleton placeholder library's SkeletonScreen (see SkeletonLoader): hide() restores the view.
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class SkeletonScreen {
    private final ViewGroup parent;
    private final View view;
    private final View skeleton;

    SkeletonScreen(ViewGroup parent, View view, View skeleton) {
        this.parent = parent;
        this.view = view;
        this.skeleton = skeleton;
    }

    public void hide() {
        if (parent == null || skeleton.getParent() != parent) return;
        int index = parent.indexOfChild(skeleton);
        parent.removeView(skeleton);
        parent.addView(view, index, view.getLayoutParams());
    }
}
