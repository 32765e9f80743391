@echo off
rem Removes the Windows service EtlRunner installed by service_install.bat.
rem GxInstaller -i sets the line after each "rem <...>" marker.
rem <JAVA_HOME>
set JAVA_HOME=C:\Java
rem <CATALINA_HOME>
set CATALINA_HOME=C:\EtlRunner\Tomcat
call "%CATALINA_HOME%\bin\service.bat" remove EtlRunner
