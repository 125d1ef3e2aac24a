/*
 * Event carrying a string or a boolean payload plus a tag; a reader gets the payload only by
 * passing an equal tag.
 */
package com.pelronix.ravo.dao;

public class MessageEvent {
    private String stringMessage;
    private boolean booleanMessage;
    private Object tag;

    public MessageEvent(String stringMessage, Object tag) {
        this.stringMessage = stringMessage;
        this.tag = tag;
    }

    public MessageEvent(boolean message, Object tag) {
        this.booleanMessage = message;
        this.tag = tag;
    }

    /**
     * Calls equals on the argument, so a null tag throws NullPointerException; a mismatch returns
     * null.
     */
    public String getStringMessage(Object tag) {
        return tag.equals(this.tag) ? this.stringMessage : null;
    }

    public boolean getBooleanMessage(Object tag) {
        return tag.equals(this.tag) && this.booleanMessage;
    }

    public Object getTag() {
        return tag;
    }
}
