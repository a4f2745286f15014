/*
 * Holds a command string and its parameter, both set in the constructor.
 */
package com.garvefen.hp.txj3.mark;

public class TXJ3BTCommand {

    String command;
    String parameter;

    public TXJ3BTCommand(String command, String parameter) {
        this.command = command;
        this.parameter = parameter;
    }
}
