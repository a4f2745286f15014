// Stand-in for the Android-PickerView wheel library's listener type (com.contrarywind.listener), not served by any
// registry: told the index a WheelView settles on after the user scrolls it.
package com.contrarywind.listener;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
