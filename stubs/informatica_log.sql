-- Stand-in for the Informatica repository's run log tables that GxInfaAction reads (GxInfaLog):
-- only the columns the action reads and the stand-in pmcmd (stubs/bin/pmcmd) writes. Create them
-- once on the H2 database that the Informatica connection's Jdbc_Connect_String names, e.g.
--   java -cp "target/lib/*" org.h2.tools.RunScript -url "jdbc:h2:./infa;AUTO_SERVER=TRUE" -script stubs/informatica_log.sql
create table if not exists opb_subject (subj_id int primary key, subj_name varchar(240));
create table if not exists opb_load_session (session_id int primary key, subj_id int, sessname varchar(240), log_fname varchar(600));
create table if not exists opb_session_log (session_seq_id int primary key, session_id int, start_time timestamp,
  end_time timestamp, last_errcode int, last_error varchar(2000));
create table if not exists opb_sess_targ_log (session_seq_id int, target_inst_name varchar(240), succ_rows int,
  fail_rows int, last_error varchar(2000));
