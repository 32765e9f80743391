@echo off
rem Encrypts a password for webapps\EtlRunner\conf\EtlRunner.xml: enigma.bat <password>
rem GxInstaller -i sets the line after each "rem <...>" marker.
rem <JAVA_HOME>
set JAVA_HOME=C:\Java
rem <CATALINA_HOME>
set CATALINA_HOME=C:\EtlRunner\Tomcat
"%JAVA_HOME%\bin\java" -cp "%CATALINA_HOME%\webapps\EtlRunner\WEB-INF\lib\*" com.selteria.etl.GxEnigma %*
