package com.gallavik.pin.module.text.pojo;

/**
 * 生成资源结果
 */
public class GenResourceResult {

    /**
     * 资源 md5
     */
    public String resMd5;

    /**
     * 下载地址
     */
    public String resUrl;

}
