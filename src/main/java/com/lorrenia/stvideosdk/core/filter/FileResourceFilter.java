/*
 * Base for filters driven by a resource path: changeFilter validates the path and then defers to
 * the subclass's wrapFilterArgs, while both name-based overloads are rejected.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import java.io.File;

/**
 * 文件资源加载的滤镜
 */
public abstract class FileResourceFilter extends AbsFilter {
    public FileResourceFilter() {
        this.enableFilter(false);
    }

    @Override
    public boolean changeFilter(FilterParam filterParam) {
        if (filterParam == null || TextUtils.isEmpty(filterParam.path)) {
            this.enableFilter(false);
            return false;
        }
        File file = new File(filterParam.path);
        // Existence is checked only for real files, since asset paths are not on the file system;
        // a missing file returns false without disabling the filter.
        if (!filterParam.isAssets && !file.exists()) {
            return false;
        }
        return wrapFilterArgs(filterParam);
    }

    @Override
    public boolean changeFilter(String type) {
        return false;
    }

    @Override
    public boolean changeFilter(String type, float level) {
        return false;
    }

    protected abstract boolean wrapFilterArgs(FilterParam filterParam);
}
