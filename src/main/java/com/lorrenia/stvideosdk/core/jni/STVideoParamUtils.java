/*
 * Validates Java-side 3D scene and MIDI scoring settings and pushes them to a native object named
 * by a long handle, where 0 means no object. Each setter walks its input and calls the matching
 * native method once per element, treating any nonzero result as failure. Light settings fail
 * silently: empty input is ignored and the loop stops at the first failing element. The material,
 * mesh and MIDI setters throw STVideoException for a zero handle, null or empty input, or a native
 * failure. Elements sent before a failing one have already been applied, so an exception can leave
 * the native object partly configured.
 */
package com.lorrenia.stvideosdk.core.jni;

import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.MaterialConfigInfo.LightInfo;
import com.lorrenia.stvideosdk.core.filter.MaterialConfigInfo.MaterialInfo;
import com.lorrenia.stvideosdk.core.filter.MaterialConfigInfo.MeshInfo;
import com.lorrenia.stvideosdk.core.param.STMidiNoteScoreParam;

import java.util.List;

public class STVideoParamUtils {

    /**
     * Returns normally in every case; e.g. with three lights where the second returns nonzero, the
     * first is applied, the second fails and the third is never sent.
     */
    public static void setLightInfoConfig(long handle, List<LightInfo> lightConfigList) {
        if (handle != 0 && lightConfigList != null && lightConfigList.size() > 0) {
            for (LightInfo lightInfo : lightConfigList) {
                int result = nativeSetLightConfig(handle, lightInfo);
                if (result != 0) {
                    break;
                }
            }
        }
    }

    /**
     * 3d 素材对象
     */
    public static void setMaterialInfoConfig(long handle, List<MaterialInfo> materialInfoList) throws STVideoException {
        // A null or empty list is an error here, unlike in setLightInfoConfig.
        if (handle != 0 && materialInfoList != null && materialInfoList.size() > 0) {
            for (MaterialInfo materialInfo : materialInfoList) {
                int result = nativeSetMaterialInfoConfig(handle, materialInfo);
                if (result != 0) {
                    throw new STVideoException("set MaterialInfo failed");
                }
            }
        } else {
            throw new STVideoException("set MaterialInfo failed");
        }
    }

    public static void setMeshInfoConfig(long handle, List<MeshInfo> meshInfoList) throws STVideoException {
        if (handle != 0 && meshInfoList != null && meshInfoList.size() > 0) {
            for (MeshInfo meshInfo : meshInfoList) {
                int result = nativeSetMeshInfoConfig(handle, meshInfo);
                if (result != 0) {
                    throw new STVideoException("set MeshInfo failed");
                }
            }
        } else {
            throw new STVideoException("set MeshInfoList failed");
        }
    }

    /**
     * midi和歌词对象
     */
    public static void configMidiParam(long handle, STMidiNoteScoreParam param) throws STVideoException {
        if (handle != 0) {
            int[] midiNoteArray = param.midiNoteArray;
            int[] sentenceListArray = param.sentenceListArray;
            int[] noteScoreArray = param.noteScoreArray;
            int[] sentenceScoreArray = param.sentenceScoreArray;
            // If any of the four arrays is null, the method throws before any length is checked.
            if (midiNoteArray == null || sentenceListArray == null || noteScoreArray == null || sentenceScoreArray == null) {
                throw new STVideoException(
                        String.format(
                                "loadArrayToSTMidiNoteScoreParam param has null element midiArray: %s, sentenceArray: %s, midiScoreArray: %s",
                                midiNoteArray,
                                sentenceListArray,
                                noteScoreArray
                        )
                );
            } else {
                String error = null;
                // The note array must be a positive multiple of 3 in length; e.g. 9 ints pass and
                // 10 fail.
                if (midiNoteArray.length == 0 || midiNoteArray.length % 3 != 0) {
                    error = "midiArray param is error";
                }
                // The sentence array must have a positive even length; e.g. 4 passes and 3 fails.
                // If both checks fail, this message wins because it is assigned last.
                if (sentenceListArray.length == 0 || sentenceListArray.length % 2 != 0) {
                    error = "sentenceArray param is error";
                }
                if (error != null) {
                    throw new STVideoException(error);
                } else {
                    // The two score arrays are sent without length checks, and each array is
                    // passed together with its own length.
                    int result = nativeConfigMidiParam(
                            handle,
                            midiNoteArray,
                            midiNoteArray.length,
                            sentenceListArray,
                            sentenceListArray.length,
                            noteScoreArray,
                            noteScoreArray.length,
                            sentenceScoreArray,
                            sentenceScoreArray.length
                    );
                    if (result != 0) {
                        throw new STVideoException("set configMidiParam failed");
                    }
                }
            }
        } else {
            throw new STVideoException("configMidiParam failed");
        }
    }
    /**
     * Every caller treats a nonzero return from these natives as failure, so 0 means success.
     */
    private native static int nativeConfigMidiParam(
            long handle,
            int[] midiArray,
            int midiArrayLength,
            int[] sentenceArray,
            int sentenceArrayLength,
            int[] midiScoreArray,
            int midiScoreArrayLength,
            int[] sentenceScoreArray,
            int sentenceScoreArrayLength
    );

    /**
     * 设置材质信息
     */
    private native static int nativeSetMaterialInfoConfig(long handle, MaterialInfo materialInfo);

    private native static int nativeSetMeshInfoConfig(long handle, MeshInfo materialInfo);

    private native static int nativeSetLightConfig(long handle, LightInfo lightInfo);
}
