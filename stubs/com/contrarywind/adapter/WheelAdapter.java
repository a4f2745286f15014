// Stand-in for the Android-PickerView wheel library's adapter type (com.contrarywind.adapter), not served by any
// registry: the items a WheelView shows. Only what WheelView reads.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);
}
