select t.task_name, t.sched_def_text, l.last_time_start, l.last_time_end
  from rta_task t
  left join (select task_name, max(time_start) last_time_start, max(time_end) last_time_end
               from rta_task_log
              group by task_name) l
    on l.task_name = t.task_name
 where not exists (select 1
                     from rta_task_log r
                    where r.task_name = t.task_name
                      and r.time_end is null)
