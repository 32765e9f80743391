/*
 * Holds the repository database settings and turns them into config entries for JDBC connections.
 * populateConfig writes each setting under the "Repository." key prefix. validate and
 * openConnection each build a fresh config that way and hand it to GxDb with the same prefix. The
 * password is held in plain form in memory and is exchanged in encrypted form through the
 * encrypted-password accessors.
 */
package com.selteria.etl.sched;

import com.selteria.etl.config.GxSimpleConfig;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxAbstractDefinition;
import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxDbLogger;
import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxUtils;

import java.security.SecureRandom;
import java.sql.Connection;

public class GxRepository extends GxAbstractDefinition {

    public static final String PREFIX = "Repository";

    protected String m_JdbcDriverName = "";
    protected String m_JdbcUrl = "";
    protected String m_UserName = "";
    protected String m_Password = "";
    protected String m_TablePrefix = "";
    protected String m_LockClause = "";
    protected String m_PollingFrequency = "60";
    protected String m_Running = "false";

    public GxRepository() {
    }

    public String getJdbcDriverName() { return m_JdbcDriverName; }

    public void setJdbcDriverName(String jdbcDriverName) { m_JdbcDriverName = jdbcDriverName; }

    public String getJdbcUrl() { return m_JdbcUrl; }

    public void setJdbcUrl(String jdbcUrl) { m_JdbcUrl = jdbcUrl; }

    public String getUserName() { return m_UserName; }

    public void setUserName(String userName) { m_UserName = userName; }

    public String getPassword() { return m_Password; }

    public void setPassword(String password) { m_Password = password; }

    /**
     * encrypt picks a new random embedded password on each call, so repeated calls for the same
     * password generally return different strings.
     */
    public String getEncryptedPassword() { return encrypt(m_Password); }

    public void setEncryptedPassword(String encryptedPassword) {
        // Input that GxUtils.notEmpty rejects clears the password instead of being decrypted.
        m_Password = GxUtils.notEmpty(encryptedPassword) ? GxUtils.decrypt(encryptedPassword) : "";
    }

    public String getTablePrefix() { return m_TablePrefix; }

    public void setTablePrefix(String tablePrefix) { m_TablePrefix = tablePrefix; }

    public String getLockClause() { return m_LockClause; }

    public void setLockClause(String lockClause) { m_LockClause = lockClause; }

    public String getPollingFrequency() { return m_PollingFrequency; }

    public void setPollingFrequency(String pollingFrequency) { m_PollingFrequency = pollingFrequency; }

    public void populateConfig(IxConfig config) {
        config.set(PREFIX + ".jdbc_driver", m_JdbcDriverName);
        config.set(PREFIX + ".jdbc_connect_string", m_JdbcUrl);
        config.set(PREFIX + ".jdbc_user_name", m_UserName);
        config.set(PREFIX + ".jdbc_password", m_Password);
        config.set(PREFIX + ".table_prefix", m_TablePrefix);
        config.set(PREFIX + ".lock_clause", m_LockClause);
        // The table lock clause is written as an empty string whatever the other settings are.
        config.set(PREFIX + ".table_lock_clause", "");
    }

    /**
     * Fails if a connection cannot be opened or if GxDbLogger's presence check fails for the
     * tables with this prefix. Either cause is wrapped with a fixed message. The connection goes
     * to closeConnection in every case, including when opening failed and it is still null.
     */
    public void validate() throws Throwable {
        IxConfig config = new GxSimpleConfig();
        Connection connection = null;

        populateConfig(config);
        try {
            connection = GxDb.openConnection(config, PREFIX);
            GxDbLogger.validateTablePresence(connection, getTablePrefix());
        }
        catch (Throwable t) {
            String message = "Repository database connection is invalid.\r\n";

            throw new GxEncapsulatedException(t, message);
        }
        finally {
            GxDb.closeConnection(connection);
        }
    }

    /**
     * The caller owns the returned connection and must close it; validate, by contrast, closes its
     * own.
     */
    public Connection openConnection() throws Throwable {
        IxConfig config = new GxSimpleConfig();

        populateConfig(config);
        return GxDb.openConnection(config, PREFIX);
    }

    public String getRunning() { return m_Running; }

    /**
     * Kept as text; GxServerProperties.isRunning treats only a case-insensitive "true" as running.
     */
    public void setRunning(String running) { m_Running = running; }

    protected boolean isStorable(String name) {
        // Password shouldn't be stored to file
        return !"Password".equalsIgnoreCase(name) && super.isStorable(name);
    }

    public static String encrypt(String plainText) {
        // Four random digits serve as the embedded password
        String password = (new Double(new SecureRandom().nextDouble())).toString().substring(2, 6);

        return GxUtils.encryptWithEmbeddedPassword(plainText, password);
    }

}
