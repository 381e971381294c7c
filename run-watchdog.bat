@echo off
rem Starts Garleno Email Watchdog from this folder, with the bundled jre\ when present.
cd /d "%~dp0"
if exist "jre\bin\javaw.exe" (
  start "" "jre\bin\javaw.exe" -jar GarlenoEmailWatchdog.jar
) else (
  start "" javaw -jar GarlenoEmailWatchdog.jar
)
