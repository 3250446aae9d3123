package com.syrenex.app.ui.view.web;

/**
 * 正在进行权限往返的操作；页面恢复时先交给它判断。
 */
public interface PendingFlag {

    /**
     * @return true 表示这次恢复来自权限往返，已由它处理
     */
    boolean consumePendingFlag();
}
