#!/bin/bash
# Builds the plug-in and its stand-ins and runs the tests.
set -e
cd "$(dirname "$0")"
mvn -B verify
