@echo off
rem Starts the GS ETLRunner Server: Tomcat with the EtlRunner web app.
rem GxInstaller -i sets the line after each "rem <...>" marker.
rem <JAVA_HOME>
set JAVA_HOME=C:\Java
rem <CATALINA_HOME>
set CATALINA_HOME=C:\EtlRunner\Tomcat
rem <PATH>
set PATH=C:\EtlRunner\Tomcat\webapps\EtlRunner\WEB-INF\lib;%PATH%
call "%CATALINA_HOME%\bin\catalina.bat" start
