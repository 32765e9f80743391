/*
 * Declares the operations a controller offers: server properties, file transfer, SQL execution, ID
 * allocation, database metadata queries, host and path checks, and task control. Values cross as
 * strings, byte arrays or primitives. Every method except ping, getPathSeparator and getProperty
 * may throw any Throwable.
 */
package com.selteria.etl.sched;

public interface IxController {

    public int ping();

    public String getServerProperties() throws Throwable;

    public void setServerProperties(String properties) throws Throwable;

    public void validateServerProperties(String properties) throws Throwable;

    public String getPathSeparator();

    public String getFileSystem() throws Throwable;

    /**
     * uploadFile and uploadFileTail take identical arguments: target folder, file name, a
     * date-time string and the raw bytes.
     */
    public void uploadFile(String parentPath, String fileName, String dateTime, byte[] fileContent) throws Throwable;

    public void uploadFileTail(String parentPath, String fileName, String dateTime, byte[] fileContent)
            throws Throwable;

    public byte[] downloadFile(String folderName, String fileName) throws Throwable;

    /**
     * position and length are ints, so a part can only be addressed within int-sized byte offsets.
     */
    public byte[] downloadFilePart(String folderName, String fileName, int position, int length) throws Throwable;

    public boolean deleteFile(String folderName, String fileName) throws Throwable;

    public String executeQuery(String sqlX, String paramDefinition) throws Throwable;

    /**
     * Each method ending in On takes the same arguments as its base method plus a connection
     * definition string.
     */
    public String executeQueryOn(String sqlX, String paramDefinition, String connectionDefinition) throws Throwable;

    public void executeNonQuery(String sqlX, String paramDefinition) throws Throwable;

    public void executeNonQueryOn(String sqlX, String paramDefinition, String connectionDefinition) throws Throwable;

    public void executeBatch(String[] statements, String[] paramDefinitions) throws Throwable;

    public void executeBatchOn(String[] statements, String[] paramDefinitions, String connectionDefinition) throws Throwable;

    public int[] getNewIds(int numberOfIds) throws Throwable;

    public String[] getMsOlapDatabaseList(String serverName) throws Throwable;

    public String describeMsOlapDatabase(
            String serverName, String databaseName, String objectType) throws Throwable;

    public String validate(String xml) throws Throwable;

    public void pingHost(String hostName, int port) throws Throwable;

    public boolean isFileExists(String fileName) throws Throwable;

    public boolean isDirectoryExists(String directoryName) throws Throwable;

    public String generateCmdShellFile(String directoryName, String etlFileName, String parameters) throws Throwable;

    public String runEtlCmdFile(String cmdLine) throws Throwable;

    public void startTaskNow(String taskName) throws Throwable;

    public void stopTask(int id, boolean softly) throws Throwable;

    public String getProperty(String name);

}
