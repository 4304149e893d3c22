/*
 * Bundles the request parameters and an optional upload item so that both can pass as one
 * AsyncTask argument, as SubmitOrderTask does.
 */
package com.talvitia.ycy.tasks;

import com.talvitia.http.HttpUploadItem;

import java.util.Map;

public class PostData {
    private Map<String, String> params;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private HttpUploadItem uploadItem;
    
    /**
     * 构造函数
     * @param params
     */
    public PostData(Map<String, String> params) {
    	this.params = params;
    }
    
    /**
     * 构造函数
     * @param params
     * @param uploadItem
     */
    public PostData(Map<String, String> params, HttpUploadItem uploadItem) {
    	this.params = params;
    	this.uploadItem = uploadItem;
    }

	/**
	 * 请求参数
	 * @return
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * 上传对象
	 * @return
	 */
	public HttpUploadItem getUploadItem() {
		return uploadItem;
	}
}
