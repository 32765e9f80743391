-- Repository schema for SQL Server (also runs on H2 with MODE=MSSQLServer)
create table rta_sequence (
  next_id            int not null
);

create table rta_etl_log (
  etl_id             int not null primary key,
  etl_name           varchar(100) not null,
  time_start         datetime,
  time_end           datetime,
  success_flg        char(1),
  error_desc         varchar(4000),
  warning            varchar(4000),
  unexpected_end_flg char(1),
  prevent_run_flg    char(1),
  stop_flg           char(1),
  task_log_id        int
);

create table rta_action_log (
  action_id          int not null primary key,
  etl_id             int not null,
  action_name        varchar(100),
  action_desc        varchar(4000),
  action_type        varchar(30),
  oem_cd             varchar(100),
  time_start         datetime,
  time_end           datetime,
  success_flg        char(1),
  error_desc         varchar(4000),
  warning            varchar(4000)
);

create table rta_step_log (
  step_id            int not null primary key,
  action_id          int not null,
  step_name          varchar(200),
  object_name        varchar(200),
  time_start         datetime,
  time_end           datetime,
  time_last_update   datetime,
  rows_succeed       int,
  rows_failed        int,
  success_flg        char(1),
  error_desc         varchar(4000),
  warning            varchar(4000)
);

create table rta_row_count (
  action_name        varchar(100) not null,
  object_name        varchar(200) not null,
  step_name          varchar(200) not null,
  ignore             char(1),
  failed_row_count   int,
  failed_row_percent float,
  min_row_count      int,
  max_row_count      int,
  avg_row_count      float,
  warning_treshold   float,
  error_treshold     float,
  run_count          int,
  primary key (action_name, object_name, step_name)
);

create table rta_task (
  task_name          varchar(100) not null primary key,
  sched_def_text     varchar(max),
  start_now_flg      char(1)
);

create table rta_task_log (
  task_log_id        int not null primary key,
  task_name          varchar(100) not null,
  time_start         datetime,
  time_end           datetime,
  exit_code          int,
  error_message      varchar(2000)
);

create table rta_task_schedule_def (
  schedule_name      varchar(100) not null primary key,
  definition_text    varchar(max)
);

create table rta_task_schedule (
  task_name          varchar(100) not null,
  schedule_name      varchar(100) not null,
  primary key (task_name, schedule_name)
)
