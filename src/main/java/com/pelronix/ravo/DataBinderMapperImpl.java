/*
 * Maps data-binding layout resources to their generated binding classes, and home_fragment is the
 * only layout it handles. getDataBinder turns the resource id into a local constant through
 * layoutToLocalId, checks the root view's tag and builds a HomeFragmentBinding. getLayoutId and
 * convertBrIdToString do the reverse lookups from a tag or a BR id. collectDependencies adds the
 * mapper of the library base adapters.
 */
package com.pelronix.ravo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelronix.ravo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.HomeFragmentBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_HOMEFRAGMENT = 1;

  /**
   * SparseIntArray.get returns 0 for absent keys, so local ids start at 1 and 0 means the layout
   * is not handled here.
   */
  public static final SparseIntArray layoutToLocalId = new SparseIntArray(1);

  static {
    layoutToLocalId.put(R.layout.home_fragment, LAYOUT_HOMEFRAGMENT);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutToLocalId.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_HOMEFRAGMENT: {
          // The tag must match exactly; for example a view tagged "layout/home_fragment_1" reaches
          // the exception below.
          if ("layout/home_fragment_0".equals(tag)) {
            return new HomeFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for home_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutToLocalId.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case exists here, so once the tag check passes this overload returns null for every
      // layout.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives 0, the same result as a null tag.
    Integer tmpVal = LayoutIdLookup.layoutIdByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for ids outside 0 to 2, for example 3.
    String tmpVal = BrNameLookup.brNameById.get(localId);
    return tmpVal;
  }

  public static class BrNameLookup {
    public static final SparseArray<String> brNameById = new SparseArray<String>(3);

    static {
      brNameById.put(0, "_all");
      brNameById.put(1, "activity");
      brNameById.put(2, "model");
    }
  }

  public static class LayoutIdLookup {
    public static final HashMap<String, Integer> layoutIdByTag = new HashMap<String, Integer>(1);

    static {
      layoutIdByTag.put("layout/home_fragment_0", R.layout.home_fragment);
    }
  }
}
