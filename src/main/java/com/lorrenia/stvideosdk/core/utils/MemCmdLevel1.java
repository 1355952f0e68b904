/*
 * Singleton command table built on MEMCmdClass and constructed with 256. The constructor applies a
 * fixed preset of slot values, where slot 11 holds the FBO pool switch and slot 12 the MNN flag,
 * each stored as 1 or 0.
 */
package com.lorrenia.stvideosdk.core.utils;

public class MemCmdLevel1 extends MEMCmdClass {
    public static final MemCmdLevel1 INSTANCE = new MemCmdLevel1();

    public void setFakeData() {
        setCmd(0, 1);
        setCmd(1, 0);
        setCmd(2, 1);
        setCmd(4, 0);
        setCmd(6, 0);
        setCmd(9, 0);
        setCmd(10, 0);

        enableFBOPool(true);
        setIsUseMNNForFDImageProcess(false);
    }

    public MemCmdLevel1() {
        super(256);
        setFakeData();
    }

    public void enableFBOPool(boolean enable) {
        setCmd(11, enable ? 1 : 0);
    }

    public void setIsUseMNNForFDImageProcess(boolean enable) {
        setCmd(12, enable ? 1 : 0);
    }

    public boolean isUseMNNForFDImageProcess() {
        return getCmdVal(12) == 1;
    }

}
