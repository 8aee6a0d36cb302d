#!/bin/sh
# Stand-in for the cloud agent's launch script: runs the stand-in agent in this folder.
cd "$(dirname "$0")" && exec node agent.js "$@"
