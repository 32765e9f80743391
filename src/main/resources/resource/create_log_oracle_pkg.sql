-- pg_rta: per-session row counters for GxOracleAction's table monitoring (Oracle)
create or replace package pg_rta as
  procedure p_set_current_action_id(p_action_id in number);
  function f_get_current_action_id return number;
  procedure p_clear_rowcount;
  procedure p_add_rowcount(p_table_name in varchar2, p_operation in varchar2, p_row_count in number default 1);
  function f_get_rowcount(p_table_name in varchar2, p_operation in varchar2) return number;
end pg_rta;
/

create or replace package body pg_rta as
  type t_counts is table of number index by varchar2(200);
  g_action_id number;
  g_counts    t_counts;

  procedure p_set_current_action_id(p_action_id in number) is
  begin
    g_action_id := p_action_id;
  end p_set_current_action_id;

  function f_get_current_action_id return number is
  begin
    return g_action_id;
  end f_get_current_action_id;

  procedure p_clear_rowcount is
  begin
    g_counts.delete;
  end p_clear_rowcount;

  procedure p_add_rowcount(p_table_name in varchar2, p_operation in varchar2, p_row_count in number default 1) is
    l_key varchar2(200) := upper(p_table_name) || '.' || upper(p_operation);
  begin
    if g_counts.exists(l_key) then
      g_counts(l_key) := g_counts(l_key) + p_row_count;
    else
      g_counts(l_key) := p_row_count;
    end if;
  end p_add_rowcount;

  function f_get_rowcount(p_table_name in varchar2, p_operation in varchar2) return number is
    l_key varchar2(200) := upper(p_table_name) || '.' || upper(p_operation);
  begin
    if g_counts.exists(l_key) then
      return g_counts(l_key);
    end if;
    return 0;
  end f_get_rowcount;
end pg_rta;
/
