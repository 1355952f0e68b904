package com.lorrenia.stvideosdk.core.filter;

/**
 * 滤镜参数变化的回调
 */
public interface IFilterArgChangeListener {

    //返回控制滤镜算法接口实例，默认返回0
    //@param filterType filter的主类型
    //@param paramType 每个类型的子参数
    default long getParamInstance(int filterType, int paramType) {
        // Implementations that do not override this get 0 for every filterType and paramType pair.
        return 0L;
    }

    //滤镜参数变化接口
    //@param filterType filter的主类型
    //@param paramType 每个类型的子参数
    void onFilterArgChange(int filterType, int paramType, String arg);

    //滤镜使能接口，用于滤镜开关的配置
    //@param filterType filter的主类型
    //@param enable 滤镜是否使能
    void onFilterEnable(int filterType, boolean enable);
}
