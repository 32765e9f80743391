@echo off
rem Installs the GS ETLRunner Server as the Windows service EtlRunner, through service.bat
rem and tomcat9.exe of the Tomcat Windows distribution (copy them into this folder).
rem GxInstaller -i sets the line after each "rem <...>" marker.
rem <JAVA_HOME>
set JAVA_HOME=C:\Java
rem <CATALINA_HOME>
set CATALINA_HOME=C:\EtlRunner\Tomcat
rem <DLL_PATH>
set DLL_PATH=C:\EtlRunner\Tomcat\webapps\EtlRunner\WEB-INF\lib
rem <ORACLE_JDBC>
set ORACLE_JDBC=
call "%CATALINA_HOME%\bin\service.bat" install EtlRunner
"%CATALINA_HOME%\bin\tomcat9.exe" //US//EtlRunner --Startup auto ++JvmOptions "-Djava.library.path=%DLL_PATH%"
if not "%ORACLE_JDBC%" == "" "%CATALINA_HOME%\bin\tomcat9.exe" //US//EtlRunner ++Classpath "%ORACLE_JDBC%"
