package com.garvefen.hp.app.hisdata.notepad;

import com.garvefen.hp.base.BaseView;

/**
 * Callbacks invoked after the server accepts an added or edited note.
 */
public interface NoteEditView extends BaseView {

    /**
     * 添加成功
     * @param noteId 记事本ID
     */
    void onAddSuccess(String noteId);

    /**
     * 修改成功
     * @param notepadId 记事本ID
     */
    void onEditSuccess(String notepadId);

}
