/*
 * Sets up a magic-mode filter processor linked to an ST3DMagicRenderFilter. The constructor
 * initialises the native filters, registers a texture callback and an image-data callback, and
 * then registers itself as the render filter's argument listener. Public methods pass resource
 * loading, anchor, rotation, scale, avatar, barrage and time updates to the render filter. Any
 * enable or argument change the render filter reports comes back through the listener methods into
 * the native processor.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.ST3DMagicRenderFilter;
import com.lorrenia.stvideosdk.core.filter.Sticker3DMagicConfigInfo;
import com.lorrenia.stvideosdk.core.jni.STImageDataCallback;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;

import java.util.List;

public class ST3DMagicFilterProcessor extends FilterProcessor implements IFilterArgChangeListener {

    private ST3DMagicRenderFilter mST3DMagicRenderFilter;
    /**
     * Held in a field, whereas the image-data callback is created inline and not kept.
     */
    private STTextureCallback mTextureCallback;

    public ST3DMagicFilterProcessor() {
        this(-1);
    }

    /**
     * prefer_width becomes the extra argument of the native create call. The no-argument
     * constructor passes -1.
     */
    public ST3DMagicFilterProcessor(int prefer_width) {
        super(MODE_PROCESS_MAGIC, prefer_width);

        initFilters();

        mST3DMagicRenderFilter = new ST3DMagicRenderFilter();
        mTextureCallback = new STTextureCallback();
        setImageTextureCallback(mTextureCallback);
        setImageDataCallback(new STImageDataCallback());

        // Registered last, so any change the render filter forwards reaches a processor whose
        // native filters and callbacks are already set up.
        mST3DMagicRenderFilter.setFilterArgChangeListener(this);
    }

    public boolean loadResource(String path) {
        // Wraps the path in a FilterParam of type 11 and returns whatever the render filter's
        // changeFilter returns.
        FilterParam param = new FilterParam(11, path);
        return mST3DMagicRenderFilter.changeFilter(param);
    }

    public void changeRotateToAnchor(float screen_x, float screen_y) {
        mST3DMagicRenderFilter.changeRotateToAnchor(screen_x, screen_y);
    }

    public void changeUserInfoList(List<Sticker3DMagicConfigInfo.Sticker3DUserInfo> avatar_list) {
        mST3DMagicRenderFilter.changeUserInfo(avatar_list);
    }

    public void setRotate(float delta_x, float delta_y) {
        mST3DMagicRenderFilter.setRotate(delta_x, delta_y);
    }

    public void setScale(float scale) {
        mST3DMagicRenderFilter.setScale(scale);
    }

    public void setRotateAnim(float rotate_x, float rotate_y) {
        mST3DMagicRenderFilter.setRotateAnim(rotate_x, rotate_y);
    }

    public void setHostWavAnimationInfo(Sticker3DMagicConfigInfo.BarrageAvatarInfo wavAnimationInfo) {
        mST3DMagicRenderFilter.setHostWavAnimationInfo(wavAnimationInfo);
    }


    public void setBarrageInfo(List<Sticker3DMagicConfigInfo.BarragePartInfo> barragePartInfoList, List<Sticker3DMagicConfigInfo.BarrageAvatarInfo> barrageAvatarInfoList) {
        mST3DMagicRenderFilter.setBarrageInfo(barragePartInfoList, barrageAvatarInfoList);
    }

    public void setCurrentTimeMs(long time) {
        mST3DMagicRenderFilter.setCurrentTimeMs(time);
    }

    @Override
    public void onFilterEnable(int filterType, boolean enable) {
        // Passes the render filter's enable request to the inherited native forwarding method,
        // which also logs it.
        setFilterEnable(filterType, enable);
    }

    @Override
    public void onFilterArgChange(int filterType, int argType, String args) {
        // Passes the render filter's argument change to the inherited native forwarding method,
        // which also logs it.
        setFilterArgs(filterType, argType, args);
    }
}
