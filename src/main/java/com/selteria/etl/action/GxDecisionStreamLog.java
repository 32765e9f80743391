/*
 * Reads run audit records from the ds_component_run, ds_delivery_hist and ds_audit_msg tables over
 * one connection, which is opened in the constructor from a prefix and held until close. A caller
 * can first take the current maximum audit id. It can then look up the first run of a component
 * after that id, that run's delivery rows, and its messages.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

public class GxDecisionStreamLog {
  protected Connection m_Connection;
  
  public GxDecisionStreamLog(String prefix) throws Throwable {
    m_Connection = GxDb.openConnection(prefix);
  }
  
  public int getMaxAuditId() throws Throwable {
    String sql = "select max(t.audit_id) from ds_component_run t";

    return GxDb.getInt(m_Connection, sql);
  }
  
  /**
   * Returns the AUDIT_ID of the row getRunInfo gives, or -1 when getRunInfo returns null because
   * no run follows startFromId.
   */
  public int getAuditId(String objectType, String objectName, int startFromId) throws Throwable {
    HashMap map = getRunInfo(objectType, objectName, startFromId);
    
    return (map != null) ? ((Number)map.get("AUDIT_ID")).intValue() : -1;
  }

  /**
   * Rows are ordered by audit_id, so the earliest run after startFromId comes first. The name is
   * bound before the type, matching the placeholder order.
   */
  public HashMap getRunInfo(String objectType, String objectName, int startFromId) throws Throwable {
    String sql = "select r.*" + 
                 "  from ds_component_run r" +
                 " where r.component_name = ?" +
                 "   and r.component_type = ?" +
                 "   and r.audit_id > ?" +
                 " order by r.audit_id";
    
    return GxDb.getRow(m_Connection, sql,
      new Object[] { objectName, objectType, new Integer(startFromId) });
  }

  /**
   * The returned ResultSet is left open, and the caller must close it, as getRunMessages does with
   * GxDb.closeRS.
   */
  public ResultSet getRunTargets(int auditId) throws Throwable {
    String sql = "select t.*" + 
                 "  from ds_delivery_hist t" +
                 " where t.audit_id = " + auditId;
    
    return GxDb.openRS(m_Connection, sql);
  }
  
  /**
   * Returns errors at index 0 and warnings at index 1.
   */
  public String[] getRunMessages(int auditId) throws Throwable {
    StringBuffer error = new StringBuffer();
    StringBuffer warning = new StringBuffer();
    
    String sql = "select m.audit_id, m.message_code, m.severity," + 
                 "       l.message_no, l.line_no, l.message_text" +
                 "  from ds_audit_msg      m," +
                 "       ds_audit_msg_line l" +
                 " where m.audit_id = l.audit_id" +
                 "   and m.message_no = l.message_no" +
                 "   and m.audit_id = " + auditId +
                 " order by m.audit_id, m.severity, l.message_no, l.line_no";
    
    ResultSet rs = GxDb.openRS(m_Connection, sql);
    try {
      while (rs.next()) {
        String message = GxUtils.nvl(rs.getString("MESSAGE_TEXT"));
        String severity = GxUtils.nvl(rs.getString("SEVERITY"));
        
        // Only severity W counts as a warning; any other value, including empty, goes to the error
        // text.
        StringBuffer target = "W".equalsIgnoreCase(severity) ? warning : error;
        // Message lines are joined with no separator.
        target.append(message);
      }
    } finally {
      GxDb.closeRS(rs);
    }
    
    // Literal backslash-n sequences in the stored text become real line breaks.
    return new String[] {
      GxUtils.replaceAll(error.toString(), "\\n", "\n"),
      GxUtils.replaceAll(warning.toString(), "\\n", "\n")
    };
  }
  
  public void close() {
    GxDb.closeConnection(m_Connection);
  }
}
