create or replace trigger %s
after insert or update or delete on %s
for each row
begin
  %spg_rta.p_add_rowcount('%s', case when inserting then 'INSERT' when updating then 'UPDATE' else 'DELETE' end);
end;
