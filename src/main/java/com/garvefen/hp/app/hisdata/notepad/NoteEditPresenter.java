/*
 * Sends note add and update requests through the note model and reports each success to the
 * attached view, together with the id found in the response's result field.
 */
package com.garvefen.hp.app.hisdata.notepad;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.NoteModel;

public class NoteEditPresenter extends BasePresenter<NoteEditView> {

    public NoteEditPresenter(NoteEditView view) {
        attach(view);
    }

    /**
     * The response's result is passed to the view as the new note's id, which the activity stores
     * in the note it returns.
     */
    void addNote(String content) {
        NoteModel.addNote(content)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> resultResult) {
                        view().onAddSuccess(resultResult.result);
                    }
                });
    }

    /**
     * The view is told of success with the response's result; the activity ignores that value and
     * keeps the id it already holds.
     */
    void editNote(String notepadId, String content) {
        NoteModel.updateNote(notepadId, content)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> resultResult) {
                        view().onEditSuccess(resultResult.result);
                    }
                });
    }

}
