/*
 * Holds a fixed-size table of int command values in a direct, native-order buffer that is handed
 * to native code through JNICaller.setOptionPipe. setCmd and getCmdVal use absolute indexes, so
 * the buffer position stays at zero.
 */
package com.lorrenia.stvideosdk.core.utils;

import com.lorrenia.stvideosdk.core.jni.JNICaller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class MEMCmdClass {

    private int mMaxCmdNum = 0;
    //存储用的Buffer
    protected final IntBuffer mCmdIntBuffer;
    protected final ByteBuffer byteBuffer;

    public MEMCmdClass(int maxCmdNum){
        mMaxCmdNum = maxCmdNum;
        // Each command is one 4-byte int. For example, 16 commands need 64 bytes.
        int numOfBytes = maxCmdNum * 32 / Byte.SIZE; // one int is 4byte and take 32bit
        byteBuffer = ByteBuffer.allocateDirect(numOfBytes).order(ByteOrder.nativeOrder());
        // The int view shares memory with byteBuffer, so values written through setCmd appear in
        // the buffer passed to native code.
        mCmdIntBuffer = byteBuffer.asIntBuffer();
        mCmdIntBuffer.position(0);
    }

    public ByteBuffer getByteBuffer()
    {
        return byteBuffer;
    }

    public void setCmd(int index, int cmdValue)
    {
        mCmdIntBuffer.put(index, cmdValue);
    }
    public int getCmdVal(int index)
    {
        return mCmdIntBuffer.get(index);
    }

    public void setOptionPipe(){JNICaller.setOptionPipe(getByteBuffer());}
}
