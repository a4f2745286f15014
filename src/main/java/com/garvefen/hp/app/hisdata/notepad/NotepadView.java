/*
 * Extends the base load view with a redraw after local list changes.
 */
package com.garvefen.hp.app.hisdata.notepad;

import com.garvefen.hp.base.BaseLoadView;

interface NotepadView extends BaseLoadView {
    void onDateChanged();
}
