/*
 * Carries the result of one command sent to a vendor push service as a serializable value. Setters
 * fill it, and toString prints all five fields on one line.
 */
package com.cmcm.sdk.push.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The outcome of a command sent to a vendor push service, such as "register".
 */
public class CMPushCommandMessage implements Serializable {
    private String command;
    private String platForm;
    /**
     * Reads as 0 until setResultCode is called, since an int field starts at 0.
     */
    private int resultCode;
    private String reason;
    private ArrayList<String> commandArguments;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCommandArguments(ArrayList<String> commandArguments) {
        this.commandArguments = commandArguments;
    }

    @Override
    public String toString() {
        // A null field prints as "null" through string concatenation, and the argument list prints
        // in ArrayList's bracketed form, e.g. arguments=[a, b].
        return "command=" + command + ", platform=" + platForm + ", resultCode=" + resultCode
                + ", reason=" + reason + ", arguments=" + commandArguments;
    }
}
