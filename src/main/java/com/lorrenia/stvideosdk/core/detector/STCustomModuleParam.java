/*
 * Holds a model type, a parameter type and their array of values, stored by reference as passed
 * in.
 */
package com.lorrenia.stvideosdk.core.detector;

public class STCustomModuleParam {
    public int modelType;
    public int paramType;
    public double[] params;

    public STCustomModuleParam(int type, int paramType, double[] params) {
        modelType = type;
        this.paramType = paramType;
        this.params = params;
    }
}
