package com.jalbetec.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * IO操作.
 */
public class AMSIOUtils {

    /**
     * Because this is true, every caught IOException prints its stack trace.
     */
    protected static final boolean DEBUG = true;

    protected static final long SZ_BUFFER = 8192L;

    protected static final String CHARSET = "utf-8";

    /**
     * A successful copy of nothing returns 0, so only -1 signals failure.
     */
    public static final long IO_ERROR = -1L;

    /**
     * 安静关闭IO
     *
     * @return 是否关闭成功
     */
    public static boolean closeQuietly(Closeable closeable){
        try {
            if(closeable != null){
                closeable.close();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     *
     * 拷贝输入流 input 到输出流 output
     *
     * @param input  字节输入流
     * @param output 字节输出流
     * @return 拷贝的总字节数或-1
     */
    public static long copy(InputStream input, OutputStream output){
        long copied = 0;
        byte[] buffer = new byte[(int) SZ_BUFFER];
        try {
            for(int n = -1; (n = input.read(buffer)) > 0;){
                output.write(buffer, 0, n);
                copied += n;
            }
        } catch (IOException e) {
            if(DEBUG){
                e.printStackTrace();
            }
            return IO_ERROR;
        }
        return copied;
    }

    /**
     * 拷贝字符输入流 input 到输出流 output
     *
     * @param input  字符输入流
     * @param output 字符输出流
     * @return 拷贝的总字符数或-1
     */
    public static long copy(Reader input, Writer output){
        long copied = 0;
        char[] buffer = new char[(int) SZ_BUFFER];
        try {
            for(int n = 0; (n = input.read(buffer)) > 0;){
                output.write(buffer, 0, n);
                copied += n;
            }
        } catch (IOException e) {
            if(DEBUG){
                e.printStackTrace();
            }
            return IO_ERROR;
        }
        return copied;
    }

    /**
     * 拷贝字节输入流 input 到字符输出流 output
     *
     * @param input   字节输入流
     * @param output  字符输出流
     * @param charset 编码字符集
     * @return 拷贝的总字符数或-1
     */
    public static long copy(InputStream input, Writer output, String charset){
        // An unknown charset throws UnsupportedEncodingException here, so the result is IO_ERROR.
        long len = IO_ERROR;
        try {
            len = copy(new InputStreamReader(input, charset), output);
        } catch (IOException e) {
            if(DEBUG){
                e.printStackTrace();
            }
        }
        return len;
    }

    /**
     * 拷贝字节输入流 input 到字符输出流 output
     *
     * @param input  字节输入流
     * @param output 字符输出流
     * @return 拷贝的总字符数或-1
     */
    public static long copy(InputStream input, Writer output){
        return copy(input, output, CHARSET);
    }

    /**
     * 拷贝字符输入流 input 到字节输出流 output
     *
     * @param input   字符输入流
     * @param output  字节输出流
     * @param charset 编码字符集
     * @return 拷贝的总字符数或-1
     */
    public static long copy(Reader input, OutputStream output, String charset){
        long len = IO_ERROR;
        try {
            // The writer is flushed but never closed, so output stays open for the caller. The
            // count is in characters, not bytes: "é" counts 1 although UTF-8 writes 2 bytes.
            OutputStreamWriter writer = new OutputStreamWriter(output, charset);
            len = copy(input, writer);
            // OutputStreamWriter 有内部缓冲，需刷新到 output
            writer.flush();
        } catch (IOException e) {
            len = IO_ERROR;
            if(DEBUG){
                e.printStackTrace();
            }
        }
        return len;
    }

    /**
     * 拷贝字符输入流 input 到字节输出流 output
     *
     * @param input  字符输入流
     * @param output 字节输出流
     * @return 拷贝的总字符数或-1
     */
    public static long copy(Reader input, OutputStream output){
        return copy(input, output, CHARSET);
    }

    /**
     * 字节输入流读取字符串
     *
     * @return 读取的字符串或null
     */
    public static String read(InputStream input, String charset){
        // Returns null only when the copy fails. input is not closed. Closing a StringWriter has
        // no effect, so toString is already taken.
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            return copy(input, writer, charset) == IO_ERROR ? null : writer.toString();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 字节输入流读取字符串
     *
     * @return 读取的字符串或null
     */
    public static String read(InputStream input){
        return read(input, CHARSET);
    }

    /**
     * 字符输入流读取字符串
     *
     * @return 读取的字符串或null
     */
    public static String read(Reader input){
        StringWriter writer = null;
        try {
            return copy(input, writer = new StringWriter()) == IO_ERROR ? null : writer.toString();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 字符串写入字节输出流
     *
     * @param s      字符串
     * @param output 字节输出流
     * @return 是否写入成功
     */
    public static boolean write(String s, OutputStream output, String charset){
        // A null s makes StringReader throw NullPointerException; this is not caught.
        StringReader reader = null;
        try {
            reader = new StringReader(s);
            return copy(reader, output, charset) != IO_ERROR;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * 字符串写入字节输出流
     *
     * @param s      字符串
     * @param output 字节输出流
     * @return 是否写入成功
     */
    public static boolean write(String s, OutputStream output){
        return write(s, output, CHARSET);
    }

    /**
     * 字符串写入字符输出流
     *
     * @param s      字符串
     * @param output 字符输出流
     * @return 是否写入成功
     */
    public static boolean write(String s, Writer output){
        StringReader reader = null;
        try {
            reader = new StringReader(s);
            return copy(reader, output) != IO_ERROR;
        } finally {
            closeQuietly(reader);
        }
    }
}
