package com.selteria.etl.sched;

/**
 * Remote operations of the controller. Most methods declare Throwable, so callers must be ready
 * for any failure.
 */
public interface IxController {

    public int ping();

    public String getServerProperties() throws Throwable;

    public void setServerProperties(String properties) throws Throwable;

    public void validateServerProperties(String properties) throws Throwable;

    public String getPathSeparator();

    public String getFileSystem() throws Throwable;

    public void uploadFile(String parentPath, String fileName, String xmlFileList, byte[] fileContent) throws Throwable;

    public void uploadFileTail(String parentPath, String fileName, String xmlFileList, byte[] fileContent)
            throws Throwable;

    public byte[] downloadFile(String fileName, String xmlFileList) throws Throwable;

    public byte[] downloadFilePart(String fileName, String xmlFileList, int position, int length) throws Throwable;

    public boolean deleteFile(String fileName, String xmlFileList) throws Throwable;

    public String executeQuery(String cmdLine, String filterType) throws Throwable;

    public String executeQueryOn(String cmdLine, String filterType, String targetHosts) throws Throwable;

    public void executeNonQuery(String cmdLine, String targetHost) throws Throwable;

    /**
     * Parameter order differs from executeNonQuery: here targetHost comes before filterType. In
     * executeQueryOn the host argument is plural, targetHosts.
     */
    public void executeNonQueryOn(String cmdLine, String targetHost, String filterType) throws Throwable;

    public void executeBatch(String[] statements, String[] connectionStrings) throws Throwable;

    public void executeBatchOn(String[] statements, String[] connectionStrings, String targetHost) throws Throwable;

    public int[] getNewIds(int numberOfIds) throws Throwable;

    public String[] getMsOlapDatabaseList(String connectionString) throws Throwable;

    public String describeMsOlapDatabase(
            String databaseId, String connectionString, String cubeName) throws Throwable;

    public String validate(String fileName) throws Throwable;

    public void pingHost(String hostName, int timeoutSeconds) throws Throwable;

    public boolean isFileExists(String fileName) throws Throwable;

    public boolean isDirectoryExists(String fileName) throws Throwable;

    public String generateCmdShellFile(String etlFileName, String parameters, String outFileName) throws Throwable;

    public String runEtlCmdFile(String cmdLine) throws Throwable;

    public void startTaskNow(String taskName) throws Throwable;

    /**
     * The softly flag matches GxSchedulerTask.terminate(softly, ...): true asks for the ETL task
     * to stop, false destroys the process.
     */
    public void stopTask(int id, boolean softly) throws Throwable;

    public String getProperty(String name);

}
