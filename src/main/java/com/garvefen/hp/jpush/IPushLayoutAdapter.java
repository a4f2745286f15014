/*
 * Declares chainable setters for a push layout, title, content and icon.
 */
package com.garvefen.hp.jpush;

public interface IPushLayoutAdapter {

    IPushLayoutAdapter setLayout(int resId);

    IPushLayoutAdapter setTitle(String title);

    IPushLayoutAdapter setContent(String content);

    IPushLayoutAdapter setIcon(int resId);

}
