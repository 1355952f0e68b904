/*
 * Stream and reader/writer helpers that turn IOExceptions into sentinel results: copy returns the
 * number of bytes or characters moved, or IO_ERROR on failure, and read returns null on failure.
 * The overloads that cross between bytes and text wrap streams in InputStreamReader or
 * OutputStreamWriter with a named charset, defaulting to utf-8, and every copy ends in one of the
 * two buffered loops. read and write build on copy using a StringWriter or StringReader that they
 * close themselves; the caller's streams are never closed here.
 */
package com.lorrenia.starmaker.ffmpeg.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * io操作协助类
 * 
 */
public class IOUtils {

    protected static final boolean DEBUG = true;

    /**
     * IO出错时的返回值
     */
    public static final long IO_ERROR = -1;
    /**
     * 读取缓冲区大小
     */
    protected static final long SZ_BUFFER = 8192;

    /**
     * 字符编码
     */
    protected static final String CHARSET = "utf-8";

    /**
     * 关闭
     * 
     * @param closable
     * @return
     */
    public static boolean closeQuietly(Closeable closable) {
        // true only when a non-null object closed without error; null gives false, and any
        // exception is dropped and also gives false.
        if (closable != null) {
            try {
                closable.close();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 拷贝
     * 
     * @param src
     * @param dst
     * @return
     */
    public static long copy(final InputStream src, final OutputStream dst) {
        // Loops until read returns 0 or -1 and returns the total written; neither stream is
        // flushed or closed. Example: a 20000-byte source takes reads of 8192, 8192 and 3616 and
        // returns 20000.
        final byte[] buffer = new byte[(int) SZ_BUFFER];
        long count = 0, r;
        try {
            while ((r = src.read(buffer)) > 0) {
                dst.write(buffer, 0, (int) r);
                count += r;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return IO_ERROR;
        }
        return count;
    }

    /**
     * 拷贝
     * 
     * @param src
     * @param dst
     * @return
     */
    public static long copy(final Reader src, final Writer dst) {
        final char[] buffer = new char[(int) SZ_BUFFER];
        long count = 0, r;
        try {
            while ((r = src.read(buffer)) > 0) {
                dst.write(buffer, 0, (int) r);
                count += r;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return IO_ERROR;
        }
        return count;
    }

    /**
     * 拷贝
     * 
     * @param src
     * @param dst
     * @param charset
     * @return
     */
    public static long copy(final InputStream src, final Writer dst, final String charset) {
        try {
            // An unknown charset name raises UnsupportedEncodingException, which becomes IO_ERROR
            // before any data moves.
            return copy(new InputStreamReader(src, charset), dst);
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return IO_ERROR;
        }
    }

    public static long copy(final InputStream src, final Writer dst) {
        return copy(src, dst, CHARSET);
    }

    /**
     * 拷贝
     * 
     * @param src
     * @param dst
     * @param charset
     * @return
     */
    public static long copy(final Reader src, final OutputStream dst, final String charset) {
        try {
            // The writer is flushed so its buffered encoded bytes reach dst, but it is left open
            // because closing it would close dst.
            final Writer writer = new OutputStreamWriter(dst, charset);
            final long count = copy(src, writer);
            writer.flush();
            return count;
        } catch (final IOException e) {
            e.printStackTrace();
            return IO_ERROR;
        }
    }

    public static long copy(final Reader src, final OutputStream dst) {
        return copy(src, dst, CHARSET);
    }

    /**
     * 从流读取
     * 
     * @param input
     * @param charset
     * @return
     */
    public static String read(final InputStream input, final String charset) {
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            // Converts the sentinel into null; otherwise the decoded text is returned.
            return copy(input, writer, charset) == IO_ERROR ? null : writer.toString();
        } finally {
            closeQuietly(writer);
        }
    }

    public static String read(final InputStream input) {
        return read(input, CHARSET);
    }

    /**
     * 读取
     * 
     * @param input
     * @return
     */
    public static String read(final Reader input) {
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            return copy(input, writer) == IO_ERROR ? null : writer.toString();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 写入
     * 
     * @param str
     * @param output
     * @param charset
     * @return
     */
    public static boolean write(final String str, final OutputStream output, final String charset) {
        StringReader reader = null;
        try {
            reader = new StringReader(str);
            // True unless copying failed. The output is flushed by this method but not closed.
            return copy(reader, output, charset) != IO_ERROR;
        } finally {
            closeQuietly(reader);
        }
    }

    public static boolean write(final String str, final OutputStream output) {
        return write(str, output, CHARSET);
    }

    /**
     * 写入
     * 
     * @param str
     * @param output
     * @return
     */
    public static boolean write(final String str, final Writer output) {
        StringReader reader = null;
        try {            
            reader = new StringReader(str);
            // Unlike the OutputStream overload, output is neither flushed nor closed here.
            return copy(reader, output) != IO_ERROR;
        } finally {
            closeQuietly(reader);
        }
        
    }

}
