-- Stand-in for the DecisionStream catalog's audit tables that GxDecisionStreamAction reads
-- (GxDecisionStreamLog): only the columns the action reads and the stand-in tools
-- (stubs/bin/databuild, dimbuild, rundsjob) write. Create them once on the H2 database that the
-- DecisionStream connection's Jdbc_Connect_String names, e.g.
--   java -cp "target/lib/*" org.h2.tools.RunScript -url "jdbc:h2:./ds;AUTO_SERVER=TRUE" -script stubs/decisionstream_log.sql
create table if not exists ds_component_run (audit_id int primary key, component_name varchar(240),
  component_type varchar(1), status varchar(1), start_time timestamp, end_time timestamp);
create table if not exists ds_audit_msg (audit_id int, message_no int, message_code varchar(40), severity varchar(1));
create table if not exists ds_audit_msg_line (audit_id int, message_no int, line_no int, message_text varchar(2000));
create table if not exists ds_delivery_hist (audit_id int, table_name varchar(240), rows_inserted int, rows_updated int);
