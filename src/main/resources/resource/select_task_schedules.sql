select s.task_name, d.definition_text
  from rta_task_schedule s
  join rta_task_schedule_def d
    on d.schedule_name = s.schedule_name
