@echo off
rem Stand-in for the cloud agent launch script: runs the stand-in agent in this folder.
cd /d "%~dp0"
node agent.js %*
