/*
 * Plain holder for a game user's id, display name and avatar, which toString writes as a JSON
 * object through JSONExtObject.
 */
package com.jalbetec.model;

import com.jalbetec.utils.JSONExtObject;

public class AMSGameUserInfo {
    public String userID;
    public String userName;
    public String avatar;

    public AMSGameUserInfo(){}

    public AMSGameUserInfo(String userID,String userName,String avatar){
        this.userID=userID;
        this.userName=userName;
        this.avatar=avatar;
    }

    @Override
    public String toString() {
        // Null fields are passed to put unchanged; how they appear depends on JSONExtObject.
        JSONExtObject jsonObject = new JSONExtObject();

        jsonObject.put("userID",userID);
        jsonObject.put("userName",userName);
        jsonObject.put("avatar",avatar);
        return jsonObject.toString();
    }
}
