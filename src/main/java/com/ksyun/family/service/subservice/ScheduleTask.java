package com.ksyun.family.service.subservice;

import com.ksyun.family.service.KscService;

/**
 * 
 * 规划一个定时操作任务
 *
 */
public interface ScheduleTask {

    /**
     * 需要定时任务时间
     *
     * @return 时间间隔
     */
    public long getInterval();

    /**
     * 定时任务处理
     *
     * @param service KscService service
     * @return 是否已执行，返回 true 时记录本次执行时间
     */
    public boolean execute(KscService service);
    
}
