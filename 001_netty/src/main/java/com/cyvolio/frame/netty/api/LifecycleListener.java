package com.cyvolio.frame.netty.api;

/**
 * 生命周期监听器
 * 
 */
public interface LifecycleListener {

    /**
     * 生命周期事件处理方法
     * 
     * @param event Lifecycle Event
     */
    public void lifecycleEvent(LifecycleEvent event);

}
