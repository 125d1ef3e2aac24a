/*
 * Holds the two layout variables, model and activity, and has no expressions, so nothing is ever
 * rebound from them. setVariable routes a BR id to the matching setter and reports false for ids
 * this layout lacks, and each setter stores its value and notifies observers of that property.
 */
package unnamed;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;

import com.pelronix.ravo.BR;

/** Hand-written equivalent of what the databinding compiler generates for home_fragment.xml (no expressions). */
public class HomeFragmentBinding extends ViewDataBinding {
    @Nullable private ConnectViewModel mViewModel;
    @Nullable private FragmentActivity mActivity;

    public HomeFragmentBinding(@Nullable DataBindingComponent bindingComponent, View root) {
        // A local field count of 0 means no observable fields are watched, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0);
        root.setTag(null);
        // setRootTag ties the binding to the root view so DataBindingUtil.getBinding can find it
        // later.
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(@Nullable ConnectViewModel viewModel) {
        mViewModel = viewModel;
        notifyPropertyChanged(BR.model);
    }

    @Nullable public ConnectViewModel getViewModel() { return mViewModel; }

    public void setActivity(@Nullable FragmentActivity activity) {
        mActivity = activity;
        notifyPropertyChanged(BR.activity);
    }

    @Nullable public FragmentActivity getActivity() { return mActivity; }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (BR.model == variableId) {
            setViewModel((ConnectViewModel) variable);
        } else if (BR.activity == variableId) {
            setActivity((FragmentActivity) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }

    @Override
    public void invalidateAll() { requestRebind(); }

    @Override
    public boolean hasPendingBindings() { return false; }

    @Override
    protected void executeBindings() { }
}
