package com.lorrenia.stvideosdk.core.common;

/**
 * A message for the GL threads: what it asks for, two int arguments and an object, as in
 * android.os.Message but free of the system pool.
 */
public class STMessage {
    public int msgWhat;
    public int msgArg1;
    public int msgArg2;
    public Object msgObj;

    public STMessage(int what) {
        this(what, 0, 0, null);
    }

    public STMessage(int what, int arg1) {
        this(what, arg1, 0, null);
    }

    public STMessage(int what, Object obj) {
        this(what, 0, 0, obj);
    }

    public STMessage(int what, int arg1, Object obj) {
        this(what, arg1, 0, obj);
    }

    public STMessage(int what, int arg1, int arg2, Object obj) {
        this.msgWhat = what;
        this.msgArg1 = arg1;
        this.msgArg2 = arg2;
        this.msgObj = obj;
    }

    @Override
    public String toString() {
        return "STMessage{what=" + msgWhat + ", arg1=" + msgArg1 + ", arg2=" + msgArg2 + ", obj=" + msgObj + '}';
    }
}
