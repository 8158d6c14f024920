/*
 * Holds the details of an available update and maps sversion to files in the app's private OAD_bin
 * directory. The main file is named sversion and the second sversion plus _sub. Both isDownload
 * checks always return false.
 */
package com.raltanex.util;

import android.content.Context;

import java.io.File;

public class UpdateVersion {

    public  int type;
    public  String url;
    public  String sversion;
    public  String hversion;
    public  String desc;
    public  String url_2;

    public  UpdateVersion(){
        type = 0;
    }

    public  boolean isDownload(Context context){
        return false;
    }

    public  boolean isDownload_2(Context context){
        return false;
    }

    public  String getFilePath(Context context){
        // getDir creates the directory if it does not exist. sversion must be set before this
        // call.
        File directoryFile = context.getDir("OAD_bin", Context.MODE_PRIVATE); // 通过app的context来获得上下文对象目录
        File oadFile = new File(directoryFile, sversion);
        return oadFile.getAbsolutePath();
    }

    public  String getFilePath2(Context context){
        File directoryFile = context.getDir("OAD_bin", Context.MODE_PRIVATE); // 通过app的context来获得上下文对象目录
        File oadFile = new File(directoryFile, sversion + "_sub");
        return oadFile.getAbsolutePath();
    }

}
