package com.selteria.etl;

import bsh.Interpreter;
import bsh.Parser;

import com.selteria.etl.action.GxEtl;
import com.selteria.etl.action.GxRunnableFailureException;
import com.selteria.etl.action.IxEtl;
import com.selteria.etl.action.IxRunnable;
import com.selteria.etl.config.GxCmdLineConfig;
import com.selteria.etl.config.GxSimpleConfig;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.graph.GxEtlGraphDefinition;
import com.selteria.etl.util.GxExceptionTranslator;
import com.selteria.etl.util.GxExternalValidator;
import com.selteria.etl.util.GxNotificationWaitingThread;
import com.selteria.etl.util.GxResultFileWriter;
import com.selteria.etl.util.GxUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Command-line entry point that runs a script, an ETL flow definition or a validation file. State
 * is static so that getEtl(), eval() and getEtlConfig() reach the run started by main().
 */
public class GxEtlRunner
{
    /** Helper variable to hold ETL name */
    protected static String m_EtlName;

    /** ETL itself */
    protected static IxEtl m_Etl;

    /** ETL configuration object */
    protected static IxConfig m_EtlConfig = new GxSimpleConfig();

    /** Helper object to parse/execute scripts */
    protected static Interpreter m_Interpreter = new Interpreter();

    /** Object to execute ETL Graph */
    protected static GxEtlGraphDefinition m_EtlGraphDefinition;


    /**
    * ETL Runner main
    */
    public static void main(String[] args) throws Throwable
    {
        System.out.println();
        System.out.println("GS ETLRunner. Version 2.3.0");
        System.out.println("Copyright 2002-2003 Acme Data Works. ALL RIGHTS RESERVED.");

        System.out.println();

        IxConfig cmdLineConfig = new GxCmdLineConfig(args);
        // "[0]" is the first positional argument, the file to run. Its extension selects the mode
        // below.
        String fileToRun = cmdLineConfig.get("[0]", null);

        // Print usage and exit
        if ( args.length == 0 ||
             fileToRun == null ||
             "/?".equalsIgnoreCase(fileToRun) ||
             "-?".equalsIgnoreCase(fileToRun) ||
             "/H".equalsIgnoreCase(fileToRun) ||
             "-H".equalsIgnoreCase(fileToRun) )
        {
            System.out.println("Usage: java GxEtlRunner [cfg=<cfg_file1;cfg_file12;...>]");
            System.out.println("                        [waitFor=<ETL1;ETL2,...>] [stopIf=<ETLa;ETLb,...>]");
            System.out.println("                        [joinETL=Yes|No] [closeETL=Yes|No]");
            System.out.println("                        [skipPrevent=Yes|No] [actionToRun=<action name>]");
            System.out.println("                        <file_to_run> <params>");
            System.out.println("Where:");
            System.out.println("  cfg_file    - name of configuration file");
            System.out.println("  ETL1, ETL2  - names of ETLs to wait before starting");
            System.out.println("  ETLa, ETLb  - names of ETLs to stop this one if running");
            System.out.println("  joinETL     - if Yes use ID of last open ETL (No is default)");
            System.out.println("  closeETL    - if Yes close ETL on completion (Yes is default)");
            System.out.println("  skipPrevent - if Yes skip PREVENT_FROM_RUN flag (No is default)");
            System.out.println("  actionToRun - if not empty only this action will be run (for ETL definition)");
            System.out.println("  file_to_run - name of file with script or ETL definition to execute");
            System.out.println("  params      - script parameters");

            System.exit(1);
        }

        // Any result file left from an earlier run of the same file is deleted up front, so the
        // one left afterwards always belongs to this run. A missing file is not an error here.
        String resultFileName = fileToRun + ".res";
        new File(resultFileName).delete();

        boolean flowDefinition = false;

        // Suffixes are matched case-insensitively: .ETL and .ETLX are flow definitions, .VALIDATE
        // is a validation file, and anything else is a script.
        if (fileToRun.toUpperCase().endsWith(".ETL") ||
            fileToRun.toUpperCase().endsWith(".ETLX"))
        {
            flowDefinition = true;
        }

        boolean validate = false;

        if (fileToRun.toUpperCase().endsWith(".VALIDATE"))
        {
            validate = true;
        }

        // Add shutdown hook in order to send notification when JVM started
        // by this process is shutting down
        Runtime.getRuntime().addShutdownHook(new GxNotificationWaitingThread());

        try
        {
            // A missing file is raised as an exception so that it goes through the same error
            // reporting and exit code 1 as any other failure.
            if ( !new File(fileToRun).exists() )
            {
                throw new FileNotFoundException(fileToRun + " (The system cannot find the file specified)");
            }

            // In validation mode no configuration file is read
            if (validate)
            {
                m_EtlConfig.set("etl_name", "VALIDATION");
            }
            else if (flowDefinition)
            {
                // For an ETL flow description a configuration file is read
                // only if one is given on the command line
                String cfgFile = cmdLineConfig.get("cfg", "");

                if (GxUtils.notEmpty(cfgFile))
                {
                    setEtlConfig(new GxSimpleConfig(cfgFile));
                }
            }
            else
            {
                // Only script mode falls back to EtlRunner.cfg when no cfg= is given.
                String cfgFile = cmdLineConfig.get("cfg", "EtlRunner.cfg");
                setEtlConfig(new GxSimpleConfig(cfgFile));
            }

            ArrayList list = new ArrayList();

            // Collects positional arguments [1], [2], ... up to the first gap. For example
            // "run.bsh a b" gives {"a", "b"}, because [3] is null. The i > 0 test alone would only
            // end the loop on int overflow.
            for (int i = 1; i > 0; i++)
            {
                String arg = cmdLineConfig.get("[" + i + "]", null);

                if (arg == null)
                {
                    break;
                }

                list.add(arg);
            }

            String[] scriptArgs = new String[list.size()];
            list.toArray(scriptArgs);

            if (flowDefinition)
            {
                // The definition is read with m_EtlConfig after any cfg file has replaced it, so
                // the configuration must be chosen first.
                m_EtlGraphDefinition = GxEtlGraphDefinition.getEtlGraphDefinition();
                m_EtlGraphDefinition.read(fileToRun, m_EtlConfig);
            }

            // Created after the configuration is settled, since setEtlConfig() replaces the static
            // field and would not reach an ETL built earlier.
            m_Etl = new GxEtl(m_EtlConfig);
            m_Etl.setCmdLineConfig(cmdLineConfig);

            // Initialize global exception translation db
            GxExceptionTranslator.init();

            // These names are what scripts see as etl, config and args.
            m_Interpreter.set("etl", m_Etl);
            m_Interpreter.set("config", m_EtlConfig);
            m_Interpreter.set("args", scriptArgs);

            // In report-log-only mode nothing is executed and only the report is written.
            if (!m_Etl.isReportLogOnly())
            {
                // Notify ETL repository that we starting up
                if (!validate)
                {
                    m_Etl.logStart();
                    GxResultFileWriter.writeOnStart(resultFileName);
                }

                if (validate)
                {
                    GxExternalValidator.validate(fileToRun, resultFileName);
                }
                else if (flowDefinition)
                {
                    m_EtlGraphDefinition.exec();
                }
                else
                {
                    // Evaluate user script
                    m_Interpreter.source(fileToRun);
                }

                // Notify ETL repository that we have just completed successfully
                if (!validate)
                {
                    // Reached only when execution did not throw. The failure path calls logEnd()
                    // itself after marking the ETL as terminated.
                    m_Etl.logEnd();
                }
            }
            else
            {
                GxResultFileWriter.writeReport(resultFileName);
            }
        }
        catch (Throwable e)
        {
            Throwable rootCause = GxUtils.getRootException(e);
            GxRunnableFailureException runEx = GxRunnableFailureException.findInChain(e);

            // m_Etl is still null if the failure happened before the ETL object was built.
            String actionDesc = (m_Etl != null)? m_Etl.getBriefError() : "";

            // Special case - in ETL definition exception that came from one of runnables
            // packed inside GxRunnableFailureException
            if ( runEx != null )
            {
                IxRunnable failedRunnable = runEx.getRunnable();
                m_Etl.setFailedRunnable(failedRunnable);

                actionDesc = GxUtils.format("Failure of <%s> %s:\r\n",
                                            failedRunnable.getName(),
                                            failedRunnable.getType().toLowerCase()
                                           );
            }

            String errorMessage = GxExceptionTranslator.translate(rootCause);

            // Only a translated message gets the header; an untranslated one stays "".
            errorMessage = GxUtils.isEmpty(errorMessage) ? "" : GxUtils.format("Error executing <%s> %s file:\r\n%s",
                                          fileToRun,
                                          validate ? "validation" : (flowDefinition ? "ETL" : "script"),
                                          errorMessage
                                         );

            // The message is framed by CR/LF, or becomes "" when empty. An empty message later
            // selects the raw stack-trace output.
            errorMessage = GxUtils.notEmpty(errorMessage) ? "\r\n" + errorMessage + "\r\n" : "";

            String errorStack   = GxUtils.getExceptionStackTrace(rootCause);
            String exceptionMessage = GxUtils.notEmpty(rootCause.getMessage()) ? GxUtils.getExceptionDescription(rootCause) : rootCause.toString();
            // The exception text is appended only when it differs from the message, ignoring case
            // and surrounding CR/LF, so the same text is not shown twice.
            String briefError   = actionDesc + errorMessage + (GxUtils.trim(errorMessage, "\r\n").equalsIgnoreCase(GxUtils.trim(exceptionMessage, "\r\n")) ? "" : "\r\n" + exceptionMessage);

            if ( m_Etl != null )
            {
                m_Etl.addError(actionDesc + errorMessage + GxUtils.getExceptionStackTrace(rootCause));
                m_Etl.setBriefError(briefError);

                // These flags are set before logEnd(), so the closing log entry records the
                // failure.
                m_Etl.setTerminatedUnexpectedly(true);
                m_Etl.setPreventedFromRun(true);

                // Errors while logging the end are swallowed so that the result file is still
                // written and the process still exits with 1.
                try
                {
                    // Notify ETL repository that we shutting down with error
                    if (!m_Etl.isReportLogOnly() && !validate)
                    {
                        m_Etl.logEnd();
                    }
                }
                catch (Throwable ignore)
                {
                // do nothing
                }
            }

            try
            {
                // The result file is rewritten with the error. A failure here must not hide the
                // original error.
                GxResultFileWriter.writeOnStart(resultFileName, rootCause, briefError);
            }
            catch (Throwable ignore)
            {
                // do nothing
            }

            // Print detailed exception details only in case we were not able
            // to translate exception to user friendly description
            if (GxUtils.notEmpty(errorMessage))
            {
                System.out.println("\nERROR OCCURED:" + briefError);

                // Without an ETL object the dump goes to error.log.
                String fileName = m_Etl != null ? m_Etl.getErrorDumpName() : "error.log";
                GxUtils.writeErrorDump(errorStack, fileName);
            }
            else
            {
                System.out.println(errorStack + "\n");
                rootCause.printStackTrace();
            }

            // Make sure we leave to prevent from further execution
            System.exit(1);
        }

        if (m_Etl != null)
        {
            try
            {
                // Errors while waiting are ignored, and the exit code stays 0 once execution
                // itself has succeeded.
                m_Etl.waitFor();
            }
            catch (Throwable ignore)
            {
                // Nothing to do here really
            }
        }

        // Cause possibly active non-deamon threads to die so we can exit program
        System.exit(0);
    }

    /**
     * Returns currently active ETL
     *
     * @return IxEtl
     */
    public static IxEtl getEtl()
    {
        return m_Etl;
    }

    /**
     * Evaluates Java expression(s) passed as a string and returns result
     * @param expr - string to be evaluated
     *
     * @return Object - result of evaluating expression
     */
    public static Object eval(String expr) throws Throwable
    {
        // Evaluate expression within active interpreter and get result
        return m_Interpreter.eval(expr);
    }


    /**
     * Parses script passed as a string
     * @param script - script to be parsed
     */
    public static void parseScript(String script) throws Throwable
    {
        StringReader sr = new StringReader(script);
        // Parses only and executes nothing. Line() is called until it returns true at end of
        // input, and syntax errors propagate to the caller.
        Parser parser = new Parser(sr);

        while( ! parser.Line() );
    }

    /**
     * Returns Etl configuration
     */
    public static IxConfig getEtlConfig()
    {
        return m_EtlConfig;
    }

    /**
     * Sets Etl configuration
     */
    public static void setEtlConfig(IxConfig config)
    {
        m_EtlConfig = config;
    }

    /**
     * Returns "VALIDATION" in validation mode. Otherwise the value comes from whichever
     * configuration is active.
     */
    public static String getEtlName() throws Throwable
    {
        return getEtlConfig().get("etl_name");
    }
}
