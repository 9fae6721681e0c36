package com.elralio.nfdc.base;

/**
 * 首页横幅的一页：图片资源和文字。
 */
public class LoopBean {
    public int res;
    public String text;
}
