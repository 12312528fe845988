/*
 * Persists login data and per-menu settings in the private "loginParam" SharedPreferences file.
 * Most setters write through one editor created in the constructor and commit synchronously, while
 * saveList uses its own editor and apply. Per-menu keys are built by concatenation, e.g.
 * setPanelMenuId("m1", "n2", …) writes "m1panelMenuIdn2". The password goes through
 * CryptoUtil.encrypt on write and decrypt on read.
 */
package com.velnorel.tubaobao.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class LoginPreferences {

    private Context context;
    /**
     * Shared by every setter; each call commits immediately, so values are on disk once the setter
     * returns.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public LoginPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("loginParam", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void saveValue(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getValue(String key) {
        // Returns null for a missing key, whereas the named getters default to "" or false.
        return prefs.getString(key, null);
    }

    public void setUserName(String userName) {
        editor.putString("userName", userName);
        editor.commit();
    }

    public void setUserPwd(String userPwd) {
        editor.putString("userPwd", CryptoUtil.encrypt(userPwd));
        editor.commit();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public String getUserPwd() {
        // A missing password is passed to decrypt as "".
        return CryptoUtil.decrypt(prefs.getString("userPwd", ""));
    }

    public void clearAll() {
        // Clears every key in the file, including lists written by saveList.
        editor.clear().commit();
    }

    public void setAutoLogin(boolean isAutoLogin) {
        editor.putBoolean("autoLogin", isAutoLogin);
        editor.commit();
    }

    public boolean isAutoLogin() {
        return this.prefs.getBoolean("autoLogin", false);
    }

    public void setNavKey(String menuId, String navKey) {
        editor.putString("navKey" + menuId, navKey);
        editor.commit();
    }

    public String getNavKey(String menuId) {
        return prefs.getString("navKey" + menuId, "");
    }

    public void setNavLabel(String menuId, String navLabel) {
        editor.putString("navLabel" + menuId, navLabel);
        editor.commit();
    }

    public String getNavLabel(String menuId) {
        return prefs.getString("navLabel" + menuId, "");
    }

    public void setPanelMenuId(String menuKey, String navKey, String panelMenuId) {
        editor.putString(menuKey + "panelMenuId" + navKey, panelMenuId);
        editor.commit();
    }

    public String getPanelMenuId(String menuKey, String navKey) {
        return prefs.getString(menuKey + "panelMenuId" + navKey, "");
    }

    public void setNavMenuFlag(String menuKey, boolean isRecordColor) {
        editor.putBoolean("navMenuFlag" + menuKey, isRecordColor);
        editor.commit();
    }

    public boolean isNavMenuFlag(String menuKey) {
        return prefs.getBoolean("navMenuFlag" + menuKey, false);
    }

    //////////////////////////////////////////////////////////
    // 数据下钻的功能
    /////////////////////////////////////////////////////////////
    public void setOpenDataDrilling(String menuKey, boolean flag) {
        editor.putBoolean("isOpenDataDrilling" + menuKey, flag);
        editor.commit();
    }

    public boolean isOpenDataDrilling(String menuKey) {
        // Defaults to true when never set, unlike the other boolean flags, which default to false.
        return prefs.getBoolean("isOpenDataDrilling" + menuKey, true);
    }

    /**
     * Each element is turned into a Gson tree and the array is stored as one JSON string; true is
     * returned only once that string has been put. apply writes asynchronously, and on a
     * serialization error it applies an editor with nothing put.
     */
    public <T> boolean saveList(String key, List<T> list) {
        boolean saveflag = false;
        SharedPreferences.Editor editor = prefs.edit();
        JsonArray array = new JsonArray();
        Gson gson = new Gson();
        try {
            for (int i = 0; i < list.size(); i++) {
                array.add(gson.toJsonTree(list.get(i)));
            }
            editor.putString(key, array.toString());
            saveflag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
        return saveflag;
    }

    /**
     * Returns an empty list when the key is missing or empty; otherwise each array element is
     * deserialized into cls in stored order. A stored value that is not a JSON array makes
     * getAsJsonArray throw.
     */
    public <T> List<T> getList(String key, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        String ary = prefs.getString(key, "");
        if (!ary.equals("") && ary.length() > 0) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray Jarray = parser.parse(ary).getAsJsonArray();
            for (JsonElement obj : Jarray) {
                T goodCase = gson.fromJson(obj, cls);
                list.add(goodCase);
            }
        }
        return list;
    }

}
