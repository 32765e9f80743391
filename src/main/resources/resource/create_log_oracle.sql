-- Repository schema for Oracle (the pg_rta package is in create_log_oracle_pkg.sql)
create table rta_sequence (
  next_id            number(10) not null
);

create table rta_etl_log (
  etl_id             number(10) not null primary key,
  etl_name           varchar2(100) not null,
  time_start         date,
  time_end           date,
  success_flg        char(1),
  error_desc         varchar2(4000),
  warning            varchar2(4000),
  unexpected_end_flg char(1),
  prevent_run_flg    char(1),
  stop_flg           char(1),
  task_log_id        number(10)
);

create table rta_action_log (
  action_id          number(10) not null primary key,
  etl_id             number(10) not null,
  action_name        varchar2(100),
  action_desc        varchar2(4000),
  action_type        varchar2(30),
  oem_cd             varchar2(100),
  time_start         date,
  time_end           date,
  success_flg        char(1),
  error_desc         varchar2(4000),
  warning            varchar2(4000)
);

create table rta_step_log (
  step_id            number(10) not null primary key,
  action_id          number(10) not null,
  step_name          varchar2(200),
  object_name        varchar2(200),
  time_start         date,
  time_end           date,
  time_last_update   date,
  rows_succeed       number(10),
  rows_failed        number(10),
  success_flg        char(1),
  error_desc         varchar2(4000),
  warning            varchar2(4000)
);

create table rta_row_count (
  action_name        varchar2(100) not null,
  object_name        varchar2(200) not null,
  step_name          varchar2(200) not null,
  ignore             char(1),
  failed_row_count   number(10),
  failed_row_percent number,
  min_row_count      number(10),
  max_row_count      number(10),
  avg_row_count      number,
  warning_treshold   number,
  error_treshold     number,
  run_count          number(10),
  primary key (action_name, object_name, step_name)
);

create table rta_task (
  task_name          varchar2(100) not null primary key,
  sched_def_text     varchar2(4000),
  start_now_flg      char(1)
);

create table rta_task_log (
  task_log_id        number(10) not null primary key,
  task_name          varchar2(100) not null,
  time_start         date,
  time_end           date,
  exit_code          number(10),
  error_message      varchar2(2000)
);

create table rta_task_schedule_def (
  schedule_name      varchar2(100) not null primary key,
  definition_text    varchar2(4000)
);

create table rta_task_schedule (
  task_name          varchar2(100) not null,
  schedule_name      varchar2(100) not null,
  primary key (task_name, schedule_name)
)
