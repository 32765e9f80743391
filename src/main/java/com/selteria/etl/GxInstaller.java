/*
 * Installs or uninstalls the server, chosen by one -i or -u switch (a / prefix also works, in any
 * case). Install unpacks EtlRunnerServer.zip into the Tomcat directory. When the file separator is
 * a backslash, it also rewrites the batch scripts in its bin folder with local paths and runs the
 * service install script. Uninstall runs the service uninstall script on that platform, then
 * deletes the files that came from the zip. All progress goes through log, and setPaths must run
 * before adjustFile, which reads the static paths that setPaths fills.
 */
package com.selteria.etl;

import com.selteria.etl.util.GxExceptionTranslator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.IxCommonLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Simple installer/uninstaller for ETL Runner Server
 */

public class GxInstaller implements IxCommonLogger
{
    /**
     * A path relative to the working directory, used as the unpack target, the base of the bin
     * scripts and the source of CATALINA_HOME.
     */
    protected static final String TOMCAT_DIR   = "Tomcat";
    protected static final String LOG_FILE_NAME = "Setup.log";

    /**
     * Empty until setPaths runs; adjustFile would then write lines such as "set JAVA_HOME=" with
     * no value.
     */
    protected static String m_JavaHome = "";
    protected static String m_CatalinaHome = "";

    public static void main(String[] args) throws Throwable
    {
        GxInstaller installer = new GxInstaller();
        installer.process(args);
    }

    protected void process(String args[]) throws Throwable
    {
        log("");
        log("GS ETLRunner Installer. Version 2.3.0");
        log("Copyright 2002-2003 Acme Data Works. ALL RIGHTS RESERVED.");

        log("");

        // A missing argument becomes "", so the comparisons below never see null, and upper-casing
        // lets "-i" match "-I".
        String arg = ( args.length > 0 ? args[0] : "").toUpperCase();

        // Only the four install and uninstall switches get past this check, so help switches,
        // unknown switches, no argument or more than one argument all print usage and exit with 1.
        if ( args.length > 1 ||
             !( "-I".equals(arg) || "/I".equals(arg) || "-U".equals(arg) || "/U".equals(arg) ) || 
             "/?".equalsIgnoreCase(arg) ||
             "-?".equalsIgnoreCase(arg) ||
             "/H".equalsIgnoreCase(arg) ||
             "-H".equalsIgnoreCase(arg) )
        {
            log("Usage: java GxInstaller -i to install GS ETLRunner Server");
            log("    or java GxInstaller -u to uninstall GS ETLRunner Server");

            System.exit(1);
        }

        try
        {
            // The usage check above ensures one of the two branches sets this.
            int exitCode = 1;

            if ( "-I".equals(arg) || "/I".equals(arg) )
            {
                exitCode = install();
            }
            else if ( "-U".equals(arg) || "/U".equals(arg) )
            {
                exitCode = uninstall();
            }

            System.exit(exitCode);
        }
        catch (Throwable e)
        {
            // When a translation exists, briefError is the translated text plus the exception
            // description, with the description dropped if both match once CR/LF is trimmed and
            // case is ignored. For example, "Disk full" and "disk full" yield only "Disk full".
            Throwable rootCause = GxUtils.getRootException(e);
            String errorMessage = GxExceptionTranslator.translate(rootCause);

            errorMessage = GxUtils.notEmpty(errorMessage) ? "\r\n" + errorMessage + "\r\n" : "";

            String errorStack   = GxUtils.getExceptionStackTrace(rootCause);
            String exceptionMessage = GxUtils.notEmpty(rootCause.getMessage()) ? GxUtils.getExceptionDescription(rootCause) : rootCause.toString();
            String briefError   = errorMessage + (GxUtils.trim(errorMessage, "\r\n").equalsIgnoreCase(GxUtils.trim(exceptionMessage, "\r\n")) ? "" : "\r\n" + exceptionMessage);

            // Print detailed exception details only in case we were not able
            // to translate exception to user friendly description
            if (GxUtils.notEmpty(errorMessage))
            {
                log("\nERROR OCCURED:" + briefError);
                log(errorStack);
            }
            else
            {
                log(errorStack + "\n");
                log(GxUtils.getExceptionStackTrace(rootCause));
            }

            // Make sure we leave to prevent from further execution
            System.exit(1);
        }
    }

    protected int install() throws Throwable
    {
        log("Java Installer started");

        GxUtils.unpackZip("EtlRunnerServer.zip", TOMCAT_DIR, this);

        // Path adjustment and service setup happen only where the separator is a backslash;
        // elsewhere install only unpacks.
        if ( "\\".equals(GxUtils.FS) )
        {
            log("Adjusting BAT files...");

            setPaths();

            String binDir = TOMCAT_DIR + GxUtils.FS + "bin" + GxUtils.FS;

            adjustFile(binDir + "startup.bat");
            adjustFile(binDir + "shutdown.bat");
            adjustFile(binDir + "service_install.bat");
            adjustFile(binDir + "service_uninstall.bat");
            adjustFile(binDir + "enigma.bat");

            log("BAT files adjusted");

            log("Installing service...");

            StringBuffer output = new StringBuffer();

            GxUtils.run(binDir + "service_install.bat", null, output);
            log(output.toString());

            log("Service installation completed");
        }

        log("Java Installer finished");

        return 0;
    }

    protected int uninstall() throws Throwable
    {
        log("Java Uninstaller started");

        if ( "\\".equals(GxUtils.FS) )
        {
            log("Uninstalling service...");

            StringBuffer output = new StringBuffer();
            String binDir = TOMCAT_DIR + GxUtils.FS + "bin" + GxUtils.FS;

            GxUtils.run(binDir + "service_uninstall.bat", null, output);
            log( output.toString());

            log("Service uninstallation completed");
        }

        log("Deleting installed files...");

        GxUtils.deleteFilesUnpackedFromZip("EtlRunnerServer.zip", TOMCAT_DIR, this);

        log("Java Uninstaller finished");

        return 0;
    }

    protected void setPaths() throws Throwable
    {
        // JAVA_HOME becomes the parent of the running java.home directory, and CATALINA_HOME the
        // canonical absolute path of the Tomcat directory.
        m_JavaHome = new File( System.getProperty("java.home") ).getParent();
        m_CatalinaHome = new File(TOMCAT_DIR).getCanonicalPath();
    }

    protected void adjustFile(String fileName) throws Throwable
    {
        StringBuffer sb = new StringBuffer();

        ArrayList rows = GxUtils.getFileAsStringList(fileName);
        Iterator it = rows.iterator();

        String javaHome      = "set JAVA_HOME=" + m_JavaHome;
        String catalinaHome  = "set CATALINA_HOME=" + m_CatalinaHome;
        String libDir        = m_CatalinaHome + "\\webapps\\EtlRunner\\WEB-INF\\lib";
        String path          = "set PATH=" + libDir + ";%PATH%";
        String dllPath       = "set DLL_PATH=" + libDir;
        // The driver lookup runs on every call, whether or not the file holds an ORACLE_JDBC
        // marker.
        String oracleJdbc    = "set ORACLE_JDBC=" + GxUtils.findOracleJdbcDriver();
        String nextLine      = "";

        // A "rem <NAME>" marker line causes the line after it to be replaced
        while (it.hasNext())
        {
            String s = (String)it.next();

            // Given the lines "rem <JAVA_HOME>", "set JAVA_HOME=x" and "echo", the marker line is
            // kept and sets nextLine. The second line is written as the computed JAVA_HOME line
            // instead. The third is written unchanged, because nextLine was cleared while handling
            // the second.
            sb.append((GxUtils.isEmpty(nextLine) ? s : nextLine) + "\n");

            if (s.startsWith("rem <JAVA_HOME>"))
            {
                nextLine = javaHome;
                continue;
            }

            if (s.startsWith("rem <CATALINA_HOME>"))
            {
                nextLine = catalinaHome;
                continue;
            }

            if (s.startsWith("rem <PATH>"))
            {
                nextLine = path;
                continue;
            }

            if (s.startsWith("rem <DLL_PATH>"))
            {
                nextLine = dllPath;
                continue;
            }

            if (s.startsWith("rem <ORACLE_JDBC>"))
            {
                nextLine = oracleJdbc;
                continue;
            }

            // Clearing here means each marker replaces exactly one following line; a marker on the
            // last line replaces nothing.
            nextLine = "";
        }

        // The original file is overwritten, and every line now ends with "\n" whatever its first
        // ending was.
        GxUtils.writeStringToFile(sb.toString(), fileName);
    }

    /**
     * Writes message to console and log file
     *
     * @param message String
     */
    public void log(String message)
    {
        try
        {
            // Any failure in printing or appending to Setup.log is swallowed, so logging cannot
            // stop install or uninstall.
            System.out.println(message);

            GxUtils.appendToFile(LOG_FILE_NAME, GxUtils.nowAsString() + " " + message);
        }
        catch(Throwable ignore){}
    }
}
