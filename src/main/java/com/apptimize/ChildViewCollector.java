/*
 * Builds the binding children of a view node whose view is a ViewGroup. collectChildren first
 * probes the first child's layout params class by reflection and stores the result in static flags
 * shared by every instance. It then walks the children and asks the view binder to bind each
 * qualifying one under this node. The index it passes comes from the child's layout params when
 * the probe allows it.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects bindings for the child views of a ViewGroup.
 */
@SuppressWarnings("WeakerAccess")
public class ChildViewCollector extends ViewNode {
  private static final String logTag = ChildViewCollector.class.getSimpleName();

  private ViewBinder viewBinder;

  // String constants are stored XOR-masked and decoded on class load.
  private static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };
  /**
   * Stays null until some ViewGroup with children has been probed, and isFieldCheckPassed treats
   * null as failure.
   */
  private static Boolean missingLayoutField = null;
  private static Boolean hasIndexField = true;

  public ChildViewCollector(View view, BoundElement container, Integer index, ViewBinder viewBinder) {
    super(view, container, index, viewBinder);
    this.viewBinder = viewBinder;
  }

  @Override
  protected List<BindingNode> collectChildren() {
    // Read once, so a change during the loop has no effect; when set, every child qualifies, but
    // the loop stops after the first child.
    boolean disabled = ViewBinder.disabled;
    final List<BindingNode> bindings = new ArrayList<>();

    View view = getViewRef().get();

    if (view != null && view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup)view;

      checkLayoutParams(viewGroup);
      if (this.isFieldCheckPassed()) {
        int childCount = viewGroup.getChildCount();

        ViewGroup.LayoutParams params = null;
        for (int viewIndex = 0; viewIndex < childCount; ++viewIndex) {
          try {
            View child = viewGroup.getChildAt(viewIndex);
            // Check if its a view type that should have bindings applied
            if (viewBinder.isOtherViewType(child) || disabled) {
              int index = viewIndex;
              // When the probe found the second field, the index is read from that int field of
              // the child's layout params instead of using the child's position.
              if (hasIndexField) {
                params = child.getLayoutParams();
                Field f = params.getClass().getDeclaredField(strings[1]);
                f.setAccessible(true);
                index = f.getInt(params);
              }

              // Bind the child under this node.
              bindings.add(viewBinder.bindView(child, this, index));
            }
          } catch (Exception e) {
            // Catching here means a reflection or binding failure on one child skips only that
            // child.
            Logger.warning(logTag, strings[0] + viewIndex + strings[3] + childCount + " " + ((params == null) ? strings[2] : (params.getClass().getName())), e);
          }

          if (disabled) break;
        }
      }
    }
    return bindings;
  }

  private void checkLayoutParams(final ViewGroup viewGroup) {
    if (viewGroup.getChildCount() > 0) {
      try {
        // getDeclaredField sees only fields declared on that exact class, so a field inherited
        // from a superclass fails the probe; only child 0 is examined.
        viewGroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[6]);
        missingLayoutField = false;
      } catch (Exception ex) {
        missingLayoutField = true;
        Logger.warningTagged(logTag, strings[4]);
      }

      try {
        viewGroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[5]);
        hasIndexField = true;
      } catch (Exception ex) {
        hasIndexField = false;
      }
    }
  }

  private boolean isFieldCheckPassed() {
    return (null != missingLayoutField) && !missingLayoutField;
  }

  // Reverses the XOR mask applied to a string constant.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 86;
          break;
        case 1:
          key = 50;
          break;
        case 2:
          key = 60;
          break;
        case 3:
          key = 72;
          break;
        default:
          key = 38;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
