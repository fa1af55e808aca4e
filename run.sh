#!/bin/bash
# Starts the program: builds if needed, assembles the host in host/ and runs the application that
# WideApplication registers (org.eclipse.ui.ide.workbench until plugin.xml registers it, or $NITROX_APP),
# on $DISPLAY or on an Xvfb display of its own. Log: host/nitrox.log.
set -e
. "$(dirname "$0")/.host/host.sh"
host_build
host_config "$HOST/config"
app=${NITROX_APP:-$(host_app)}
# the licence server's stand-in on this machine (stubs/standin/licenseserver): it refuses every request;
# the address file of a last run goes first, so that the wait below reads this run's address
rm -f "$HOST/licenseserver.url"
java -cp "$TOP/target/classes" standin.licenseserver.LicenseServer > "$HOST/licenseserver.url" &
lic=$! rc=0
while [ ! -s "$HOST/licenseserver.url" ] && kill -0 $lic 2>/dev/null; do sleep 0.2; done
host_launch "$HOST/config" "$HOST/workspace" "$HOST/nitrox.log" "${app:-org.eclipse.ui.ide.workbench}" \
	-Dm7.license.server="$(cat "$HOST/licenseserver.url")" || rc=$?
kill $lic
exit $rc
