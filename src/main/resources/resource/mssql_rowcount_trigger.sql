create trigger %s on %s for %s
as
if object_id('tempdb..#row_count_stats') is not null
  update #row_count_stats
     set row_count = row_count + (select count(*) from %s)
   where table_name = '%s'
     and operation = '%s'
