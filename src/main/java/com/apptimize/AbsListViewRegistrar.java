/*
 * Registers one Boolean property for AbsListView with the given binding registry. The property
 * combines a list-view category, a Boolean converter and a reflective accessor for a boolean field
 * of AbsListView. Its name and the field name come from the masked string table.
 */
package com.apptimize;

import android.widget.AbsListView;

@SuppressWarnings("WeakerAccess")
public class AbsListViewRegistrar {

  // String constants are stored XOR-masked and decoded on class load.
  private static final String[] strings = { decode(""), decode("") };

  public static void register(final BindingRegistry registry) {
    final ViewProperty<Boolean, Boolean, AbsListView> property = ViewProperty.create(strings[0], PropertyCategory.LIST_VIEW, ConverterFactory.forType(Boolean.class), FieldAccessor.forField(AbsListView.class, boolean.class, strings[1]));

    registry.register(property);
  }

  // Reverses the XOR mask applied to a string constant.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles through five values by position, so characters 0, 5 and 10 share one key,
      // as do characters 1, 6 and 11.
      switch (i % 5) {
        case 0:
          key = 56;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 31;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
