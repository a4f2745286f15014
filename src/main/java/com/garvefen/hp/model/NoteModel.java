/*
 * Forwards note create, delete, update and paged fetch calls to HttpEngine.api(); note payloads
 * travel as caller-built strings rather than objects.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.NoteInfo;

import io.reactivex.Observable;

public class NoteModel {

    public static Observable<Result<String>> addNote(String data) {

        return HttpEngine.api().addNote(data);
    }

    /**
     * The single string argument is the only identifier the delete call receives.
     */
    public static Observable<Result<String>> deleteNote(String userId) {

        return HttpEngine.api().deletedNote(userId);
    }

    public static Observable<Result<String>> updateNote(String parameter, String data) {

        return HttpEngine.api().updateNote(parameter, data);
    }

    public static Observable<Result<Page<NoteInfo>>> getNote(String userid ,int page , int pagesize) {

        return HttpEngine.api().getNote(userid , page , pagesize);
    }
}
