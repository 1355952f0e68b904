package com.lorrenia.starmaker.protocols;

import java.nio.ByteBuffer;

public interface IStreamProtocol {

    /**
     * ERROR_OPEN and ERROR_SEEK share -1, so the value alone does not tell them apart.
     */
    int SUCCESS = 0;
    int ERROR_OPEN = -1;
    int ERROR_SEEK = -1;
    int ERROR_GET_SIZE = -2;
    int ERROR_READ = -3;

    /**
     * 打开数据流
     *
     * @param uriString 数据源流路径
     * @return 0 代表打开成功；非0 失败，为失败原因
     */
    int open(String uriString);

    /**
     * 获取流大小
     *
     * @return 大于等于0 为流大小
     */
    long getSize();

    /**
     * 获取流位置
     *
     * @return 大于等于0 为流位置
     */
    default long getPosition() {
        // -1 means the position is not available.
        return -1;
    }

    /**
     * 读取流
     *
     * @param buffer     buffer
     * @param dstOffset  dstOffset
     * @param byteCount: size要读取的字节数
     * @return >0 为读取的字节数, 0 代表读到结尾，小于0 为失败
     */
    int read(ByteBuffer buffer, int dstOffset, int byteCount);

    /**
     * 移动流位置
     *
     * @param offset: offset要移动到的位置
     * @param whence: whence移动方式的常量
     * @return 大于等于0 为起始到当前的偏移量(单位 byte)，小于0 为失败原因
     */
    int seek(long offset, int whence);

    /**
     * 关闭流
     */
    void close();
}
