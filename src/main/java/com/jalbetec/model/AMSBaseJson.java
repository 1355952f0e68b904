/*
 * Base for JSON-backed models. Subclasses read fields from jsonObject in parseFromJson and may set
 * defaults in init. Each constructor that takes a string or a JSONObject runs init, stores the
 * object, calls parseFromJson and sets isValid true. Any exception along the way sets isValid
 * false and calls the jSONExceptionProcess hook instead.
 */
package com.jalbetec.model;

import org.json.JSONObject;

abstract public class AMSBaseJson {
    public JSONObject jsonObject;
    public boolean isValid;
    public int mode;

    /**
     * Constructors without JSON only run init, so isValid stays false and jsonObject stays null.
     */
    public AMSBaseJson() {
        // init runs inside the superclass constructor, before a subclass's own field initializers.
        // A subclass field declared with an initializer therefore overwrites what its init
        // assigned.
        init();
    }

    public AMSBaseJson(JSONObject root){
        try {
            init();

            jsonObject = root;
            parseFromJson();
            isValid = true;
        } catch (Exception e) {
            isValid = false;
            jSONExceptionProcess();
        }
    }

    public AMSBaseJson(String json){
        try {
            init();

            // An unparsable string makes this throw. The catch then runs with jsonObject still
            // null, so toString returns "".
            jsonObject = new JSONObject(json);
            parseFromJson();
            isValid = true;
        } catch (Exception e) {
            isValid = false;
            jSONExceptionProcess();
        }
    }

    /**
     * mode is assigned before init, so overridden init methods can read it.
     */
    public AMSBaseJson(int mode){
        this.mode = mode;
        init();
    }

    public AMSBaseJson(JSONObject root , int mode){
        try {
            this.mode = mode;
            init();

            jsonObject = root;
            parseFromJson();
            isValid = true;
        } catch (Exception e) {
            isValid = false;
            jSONExceptionProcess();
        }
    }

    public AMSBaseJson(String json , int mode){
        try {
            this.mode = mode;
            init();

            jsonObject = new JSONObject(json);
            parseFromJson();
            isValid = true;
        } catch (Exception e) {
            isValid = false;
            jSONExceptionProcess();
        }
    }

    protected void jSONExceptionProcess(){
        //reserve
    }

    protected abstract void parseFromJson();

    protected void init() {}

    @Override
    public String toString() {
        if(jsonObject == null) {
            return "";
        }
        else{
            return jsonObject.toString();
        }
    }
}
