/*
 * Plain holder for a mini-game's id, name, mode values, description and thumbnail. toString writes
 * these fields as JSON through JSONExtObject.
 */
package com.jalbetec.model;

import com.jalbetec.utils.JSONExtObject;

import java.util.List;

public class AMSGameInfo {
    public String miniGameId;//游戏ID
    public String mgName;//游戏名称
    public List<Integer> gameMode;//游戏模式
    public String desc;//游戏介绍
    public String thumbnail;//游戏缩略图

    public  AMSGameInfo(){}

    /**
     * Keeps the given list reference, so later changes to that list show up in this object.
     */
    public AMSGameInfo( String miniGameId, String mgName,List<Integer>gameMode, String desc,String thumbnail){
        this.miniGameId=miniGameId;
        this.mgName=mgName;
        this.gameMode=gameMode;
        this.desc=desc;
        this.thumbnail=thumbnail;
   }

   @Override
    public String toString(){
       JSONExtObject jsonObject = new JSONExtObject();
       jsonObject.put("miniGameId" , miniGameId);
       jsonObject.put("mgName",mgName);
       // gameMode is put as a List, so its JSON form depends on JSONExtObject.
       jsonObject.put("gameMode",gameMode);
       jsonObject.put("desc",desc);
       jsonObject.put("thumbnail",thumbnail);
       return jsonObject.toString();
    }
}
