/*
 * Builds a chain of native filters from config.json under type 5500. wrapFilterArgs rejects
 * versions above 2.4 and forwards each base filter config to OnChangeFilterFromAnotherListener
 * with type 9. Then, with this filter disabled, it sends SETUP_START, a CREATE_FILTER command for
 * each entry in list order with that entry's input links, and SETUP_END, and only then enables the
 * filter. Entries with id 12 or 5400 also load a DynamicStickerFilter or Sticker3DFilter from the
 * entry's config. Those sub-filters' commands and param lookups are redirected through
 * ArgChangeListener to this filter's argChangeListener under type 5500, so they configure the
 * filter being built.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 通过些列滤镜工作，实现更大程度的滤镜个性化
 * 需要一些基础滤镜组合成功能实现
 */

public class PropCombinationFilter extends PropsFilter {


    /**
     *
     * 配置文件的文件名
     */
    private static final String CONFIG_FILE_NAME = "config.json";

    /**
     *
     * 根据type定义相应的ID
     */
    private static final int TYPE_A = 5500;
    private static final int TYPE_B_SETUP_START = TYPE_A + 1;
    private static final int TYPE_B_CREATE_FILTER = TYPE_A + 2;
    private static final int TYPE_B_SET_INPUT_FILTERS = TYPE_A + 3;
    private static final int TYPE_B_SETUP_END = TYPE_A + 4;

    public PropCombinationFilter() {
        super(TYPE_A);
    }

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    @Override
    protected boolean wrapFilterArgs(String filterJsonConfig, File filterDirFile) {
        try {
            Gson gson = new Gson();
            PropCombinationConfigInfo combinationConfigInfo = gson.fromJson(filterJsonConfig, PropCombinationConfigInfo.class);

            // The check uses >, so 2.4 is accepted and anything above it returns false before any
            // command is sent.
            if(combinationConfigInfo.version > 2.4f) {
                //不支持高于当前版本的配置
                return false;
            }

            // One redirecting listener is shared by every sub-filter created in the loop below.
            ArgChangeListener argChangeListener = new ArgChangeListener(this);

            // Base filters are skipped entirely when no listener is set; when they are present,
            // this filter is disabled first.
            if(combinationConfigInfo.baseFilterConfigList != null && combinationConfigInfo.baseFilterConfigList.size() > 0 && mOnChangeFilterFromAnotherListener != null) {
                enableFilter(false);
                Iterator<PropCombinationConfigInfo.BaseFilterConfigInfo> iterator = combinationConfigInfo.baseFilterConfigList.iterator();
                while (iterator.hasNext()) {
                    PropCombinationConfigInfo.BaseFilterConfigInfo baseFilterConfigInfo = iterator.next();
                    // Config paths are relative to the prop directory, e.g. "base/beauty.json"
                    // under "/data/p" gives "/data/p/base/beauty.json".
                    String filterJsonPath = new File(filterDirFile, baseFilterConfigInfo.config).getAbsolutePath();

                    // The literal 9 is passed as the typeA argument; the FilterParam carries the
                    // base filter's own type, the resolved path, false and intensity 1.0.
                    mOnChangeFilterFromAnotherListener.onChangeFilterFrom(9, new FilterParam(baseFilterConfigInfo.filterType, filterJsonPath, false, 1.0f));
                }
            }

            // An empty filter list fails here, after base filters were already forwarded but
            // before any setup command is sent.
            if(combinationConfigInfo.filterInfoList == null || combinationConfigInfo.filterInfoList.size() == 0) {
                return false;
            }

            // The filter stays disabled for the whole setup so it never renders a half-built
            // chain.
            enableFilter(false);

            //1
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_START, "");

            //2
            for (int idx = 0 ; idx < combinationConfigInfo.filterInfoList.size(); idx ++) {
                PropCombinationConfigInfo.FilterInfo filterInfo = combinationConfigInfo.filterInfoList.get(idx);

                //2.1 create filter
                applyFilterArgs(TYPE_A, TYPE_B_CREATE_FILTER, String.format(Locale.US, "%d", filterInfo.id));

                PropsFilter propsFilter = null;
                // Only ids 12 and 5400 get a Java sub-filter to load their config; other ids are
                // created natively from the id alone.
                if(filterInfo.id == 12) {
                    propsFilter = new DynamicStickerFilter();
                } else if(filterInfo.id == 5400) {
                    propsFilter = new Sticker3DFilter();
                }
                if(propsFilter != null) {
                    String stickerJsonPath = new File(filterDirFile, filterInfo.config).getAbsolutePath();
                    // The listener is attached only for the changeFilter call, so the sub-filter's
                    // commands land inside this setup block and nowhere else.
                    propsFilter.setFilterArgChangeListener(argChangeListener);
                    boolean isSuccess = propsFilter.changeFilter(stickerJsonPath);
                    propsFilter.setFilterArgChangeListener(null);
                    // One failed sub-filter aborts the whole combination, returning before
                    // SETUP_END with this filter still disabled.
                    if(!isSuccess) {
                        //如果一个失败了，则全盘皆输
                        return false;
                    }
                }

                //2.2 set input filters
                List<PropCombinationConfigInfo.InputFilterBean> filterBeanList = filterInfo.inputFilterList;
                if(filterBeanList != null && filterBeanList.size() > 0) {
                    for (PropCombinationConfigInfo.InputFilterBean filterBean : filterBeanList) {
                        // For example, idx 2 with index 0 and name "src" sends "2,0,src".
                        applyFilterArgs(TYPE_A, TYPE_B_SET_INPUT_FILTERS, idx + "," + filterBean.index + "," + filterBean.name);
                    }
                }
            }

            //3
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_END, "");


            enableFilter(true);
            return true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adapter that redirects a sub-filter's traffic to the parent; the weak reference keeps a
     * sub-filter from holding the parent alive.
     */
    private static class ArgChangeListener implements IFilterArgChangeListener {

        //weak reference to the parent filter
        private WeakReference<PropCombinationFilter> weakReference;
        public ArgChangeListener(PropCombinationFilter propCombinationFilter) {
            weakReference = new WeakReference<>(propCombinationFilter);
        }
        @Override
        public void onFilterEnable(int filterId, boolean actived) {
        }

        @Override
        public long getParamInstance(int filterId, int argId) {
            // Returns 0, the value that means no param instance, when the parent is gone or has no
            // listener.
            if(weakReference != null && weakReference.get() != null && weakReference.get().argChangeListener != null) {
                // The sub-filter's own filterId is replaced by TYPE_A so the lookup targets the
                // combination filter.
                return weakReference.get().argChangeListener.getParamInstance(TYPE_A, argId);
            }
            return 0;
        }
        @Override
        public void onFilterArgChange(int filterId, int argId, String filterArgs) {
            if(weakReference != null && weakReference.get() != null && weakReference.get().argChangeListener != null) {
                // Commands are forwarded under TYPE_A with the sub-filter's argId and arguments
                // unchanged; they are dropped when the parent or its listener is missing.
                weakReference.get().argChangeListener.onFilterArgChange(TYPE_A, argId, filterArgs);
            }
        }
    }
}
