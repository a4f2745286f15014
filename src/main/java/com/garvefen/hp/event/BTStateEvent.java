/*
 * Carries a Bluetooth state value and a type. toString formats them as, for example, "type=1
 * state=2".
 */
package com.garvefen.hp.event;

public class BTStateEvent {

    /**
     * The default 0 is always replaced, because the only constructor sets state.
     */
    public int state = 0;

    public  int type;

    public BTStateEvent(int state, int type) {
        this.state = state;
        this.type = type;
    }

    @Override
    public String toString() {
        return "type=" + type +"    state=" +state;
    }
}
