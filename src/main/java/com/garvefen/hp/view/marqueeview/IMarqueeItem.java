/*
 * Lets a list item supply the text that a marquee view shows.
 */
package com.garvefen.hp.view.marqueeview;

public interface IMarqueeItem {
    CharSequence marqueeMessage();
}
