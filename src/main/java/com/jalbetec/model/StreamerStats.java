package com.jalbetec.model;

/**
 * @class: StreamerStats
 * @brief: ms里面关于主播流的状态信息
 */
public class StreamerStats {
}
