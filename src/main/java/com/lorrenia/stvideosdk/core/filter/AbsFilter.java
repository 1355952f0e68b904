/*
 * Base class for filters that reach the SDK only through an IFilterArgChangeListener. Subclasses
 * keep their main type in typeA, their sub type in typeB and their value in valueStr.
 * applyFilterArgs, enableFilter and getParamInstance forward these to the listener. Until a
 * listener is set, argument and enable calls are skipped and getParamInstance yields 0.
 */
package com.lorrenia.stvideosdk.core.filter;

/**
 * 滤镜的抽象
 */
public abstract class AbsFilter {

    protected static final float DEFAULT_LEVEL = 0.5f;
    protected int typeA;
    protected int typeB;
    protected String valueStr;
    protected IFilterArgChangeListener argChangeListener;
    protected OnChangeFilterFromAnotherListener mOnChangeFilterFromAnotherListener;


    public abstract boolean changeFilter(String path);

    public abstract boolean changeFilter(String path,float value);

    public abstract boolean changeFilter(FilterParam param);

    /**
     * @param argChangeListener 滤镜参数发生变化时抛出的回调
     */
    public void setFilterArgChangeListener(IFilterArgChangeListener argChangeListener) {
        this.argChangeListener = argChangeListener;
    }

    /**
     * @param listener 在某些情况下，切另一个滤镜时会去找这个对象的滤镜，相应的会有类切换完毕的回调
     */
    public void setOnChangeFilterFromAnotherListener(OnChangeFilterFromAnotherListener listener) {
        mOnChangeFilterFromAnotherListener = listener;
    }

    /**
     * 用于多个滤镜相关的时候，自控应用滤镜，比如美颜跟美形
     *
     * @param enable true:应用，false:禁用
     */
    public void enableFilter(boolean enable) {
        // Uses the typeA field, so it enables or disables whichever main type a subclass stored
        // last.
        enableFilter(typeA, enable);
    }

    /**
     * 用于多个滤镜相关的时候，自控应用滤镜，比如美颜跟美形
     *
     * @param mainType 大类效果的主类型
     * @param enable   true:应用，false:禁用
     */
    public void enableFilter(int mainType, boolean enable) {
        if (argChangeListener != null) {
            argChangeListener.onFilterEnable(mainType, enable);
        }
    }

    protected void applyFilterArgs() {
        // Sends the current field values, so a subclass must set typeA, typeB and valueStr before
        // calling this.
        applyFilterArgs(typeA, typeB, valueStr);
    }

    /**
     * 应用滤镜参数
     */
    protected void applyFilterArgs(int mainType, int subType, String value) {
        if (argChangeListener != null) {
            argChangeListener.onFilterArgChange(mainType, subType, value);
        }
    }

    /**
     * 获取SDK中的滤镜实例指针
     */
    protected long getParamInstance(int mainType, int subType) {
        if (argChangeListener != null) {
            return argChangeListener.getParamInstance(mainType, subType);
        }
        // Without a listener there is no SDK instance to look up, so 0 is returned.
        return 0;
    }


}
