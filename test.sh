#!/bin/bash
# Builds the plug-in and its stand-ins and runs the tests: the plain JUnit tests with Maven, then the host tests
# (src/test/host) inside the running program under Xvfb, with the code's own test switch.
#   ./test.sh                  everything
#   ./test.sh host [A,B...]    the host tests only (classes whose names contain A or B), building if needed
# Log of the host run: host/hosttest.log.
set -e
cd "$(dirname "$0")"
. .host/host.sh
passed=0 failed=0
if [ "$1" = host ]; then
	host_build
else
	mvn -B verify
	for r in target/surefire-reports/TEST-*.xml; do
		[ -f "$r" ] || continue
		h=$(grep -o '<testsuite [^>]*>' "$r")
		t=$(sed 's/.* tests="\([0-9]*\)".*/\1/' <<<"$h"); f=$(sed 's/.* failures="\([0-9]*\)".*/\1/' <<<"$h")
		e=$(sed 's/.* errors="\([0-9]*\)".*/\1/' <<<"$h"); s=$(sed 's/.* skipped="\([0-9]*\)".*/\1/' <<<"$h")
		passed=$((passed + t - f - e - s)) failed=$((failed + f + e))
	done
fi

app=$(host_app)
if [ -z "$app" ]; then
	echo "host tests: not run, plugin.xml registers no application yet"
else
	# The test bundles: the test switch com.bea.test.core, the runner application com.m7.nitrox.hosttest and
	# the fragment com.m7.nitrox.tests holding the tests, compiled here against the plug-in and the host.
	out=$HOST/tests
	rm -rf "$out" "$HOST/test-workspace"
	host_fetch junit:junit:4.13.2 org.hamcrest:hamcrest-core:1.3
	host_config "$HOST/test-config"
	cp=target/classes:$(ls "$HOST"/mvn/*.jar "$PLUGINS"/*.jar target/bundles/com.m7.nitrox/lib/*.jar | tr '\n' :)
	for b in src/test/host/*/; do
		d=$out/$(basename "$b")
		mkdir -p "$d"
		cp -r "$b." "$d/"
		rm -rf "$d/src"
		if [ -d "$b/src" ]; then
			javac -nowarn -encoding UTF-8 --release 17 -proc:none -d "$d" -cp "$cp" $(find "$b/src" -name '*.java')
		fi
	done
	mkdir -p "$out/com.m7.nitrox.tests/lib"
	cp "$HOST/mvn/junit-4.13.2.jar" "$out/com.m7.nitrox.tests/lib/junit.jar"
	cp "$HOST/mvn/hamcrest-core-1.3.jar" "$out/com.m7.nitrox.tests/lib/hamcrest-core.jar"
	host_config "$HOST/test-config" "$out"/*/
	rc=0
	(unset DISPLAY; HOST_TIMEOUT=1200 host_launch "$HOST/test-config" "$HOST/test-workspace" "$HOST/hosttest.log" \
		com.m7.nitrox.hosttest.runner -Dcom.bea.test.core=true -Dhosttest.application="$app" \
		-Dhosttest.filter="$2") || rc=$?
	line=$(grep -a '^[0-9]* passed, [0-9]* failed$' "$HOST/hosttest.log" | tail -1)
	if [ -z "$line" ]; then
		echo "host tests: no result (exit $rc), see host/hosttest.log"
		failed=$((failed + 1))
	else
		passed=$((passed + ${line%% passed*})) failed=$((failed + $(sed 's/.*, \([0-9]*\) failed/\1/' <<<"$line")))
		[ "$rc" = 0 ] || [ "${line#*, }" != "0 failed" ] || failed=$((failed + 1))
	fi
fi
echo "$passed passed, $failed failed"
[ "$failed" = 0 ]
