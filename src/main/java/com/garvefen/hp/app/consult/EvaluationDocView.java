/*
 * Callback the presenter uses to tell the screen the evaluation is done.
 */
package com.garvefen.hp.app.consult;

import com.garvefen.hp.base.BaseView;

public interface EvaluationDocView extends BaseView {

    void evaluationOver();
}
