# The host: Eclipse 4.26, JDT and WTP from Debian's packages plus what Debian lacks from Maven Central
# (.host/bundles.txt), assembled in host/ (git-ignored), and the launch of an application in it.
# Sourced by run.sh and test.sh.
TOP=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
HOST=$TOP/host
PLUGINS=/usr/lib/eclipse/plugins
case $(uname -m) in aarch64|arm64) ARCH=aarch64;; *) ARCH=x86_64;; esac
# The plug-in's Swing design pages reach into java.desktop (SunToolkit, the X11 embedded frame).
HOST_VMARGS=(--add-exports=java.desktop/sun.awt=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED
	--add-exports=java.desktop/sun.awt.X11=ALL-UNNAMED --add-opens=java.desktop/sun.awt.X11=ALL-UNNAMED)

# Builds the plug-in and its stand-ins (target/bundles) unless they are newer than every source.
host_build() {
	local stamp=$TOP/target/bundles/com.m7.nitrox/META-INF/MANIFEST.MF src
	if [ -f "$stamp" ]; then
		for src in src/main stubs META-INF plugin.xml data icons pom.xml bundles.sh; do
			if [ -e "$TOP/$src" ] && [ -n "$(find "$TOP/$src" -newer "$stamp" -print -quit)" ]; then
				stamp=
				break
			fi
		done
		[ -n "$stamp" ] && return 0
	fi
	(cd "$TOP" && mvn -B -q -DskipTests package)
}

# The application id that plugin.xml registers for WideApplication (com.m7.nitrox.<extension id>).
host_app() {
	local id
	id=$(tr '\n' ' ' < "$TOP/plugin.xml" | grep -o '<extension[^>]*org.eclipse.core.runtime.applications[^>]*>' \
		| grep -o 'id="[^"]*"' | head -1 | cut -d'"' -f2)
	echo "${id:+com.m7.nitrox.$id}"
}

# host_fetch G:A:V...: fetches the Maven Central artifacts that host/mvn lacks into it (host/mvn/A-V.jar).
host_fetch() {
	local spec deps=
	mkdir -p "$HOST/mvn"
	for spec in "$@"; do
		IFS=: read -r g a v <<<"$spec"
		[ -f "$HOST/mvn/$a-$v.jar" ] || deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version></dependency>"
	done
	[ -n "$deps" ] || return 0
	printf '%s' "<project><modelVersion>4.0.0</modelVersion><groupId>host</groupId><artifactId>host</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > "$HOST/mvn/pom.xml"
	mvn -B -q -f "$HOST/mvn/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.0:copy-dependencies \
		-DexcludeTransitive=true -DoutputDirectory="$HOST/mvn"
}

# host_config CONFIG_DIR [BUNDLE_DIR...]: writes CONFIG_DIR/config.ini with the bundles of .host/bundles.txt
# (fetching the Maven ones), every bundle of target/bundles and the given ones. A fresh configuration area
# each time: the registry cache of the last run may name other bundles.
host_config() {
	local cfg=$1 spec sl jar d sep= specs=()
	shift
	rm -rf "$cfg"
	mkdir -p "$cfg"
	while read -r spec sl; do
		case $spec in *:*:*) specs+=("${spec//\$ARCH/$ARCH}");; esac
	done < "$TOP/.host/bundles.txt"
	host_fetch "${specs[@]}" || return 1
	{
		echo "osgi.framework=file\\:$(ls "$PLUGINS"/org.eclipse.osgi_[0-9]*.jar | sort -V | tail -1)"
		echo "osgi.bundles.defaultStartLevel=4"
		printf 'osgi.bundles='
		while read -r spec sl; do
			case $spec in
				''|'#'*) continue;;
				/*) jar=$spec;;
				*:*:*) spec=${spec//\$ARCH/$ARCH}; IFS=: read -r g a v <<<"$spec"; jar=$HOST/mvn/$a-$v.jar;;
				*) jar=$(ls "$PLUGINS/$spec"_[0-9]*.jar 2>/dev/null | sort -V | tail -1);;
			esac
			[ -f "$jar" ] || { echo "host: no jar for $spec" >&2; return 1; }
			printf '%sreference\\:file\\:%s%s' "$sep" "$jar" "$sl"; sep=$',\\\n '
		done < "$TOP/.host/bundles.txt"
		for d in "$TOP"/target/bundles/*/ "$@"; do
			printf '%sreference\\:file\\:%s' "$sep" "${d%/}"
		done
		echo
	} > "$cfg/config.ini"
}

# host_launch CONFIG_DIR WORKSPACE LOG APPLICATION [JVM ARG...]: runs the application in the foreground,
# its console copied to LOG, on $DISPLAY or, when there is none, on an Xvfb display of its own; ended after
# $HOST_TIMEOUT seconds when that is set.
host_launch() {
	local cfg=$1 ws=$2 log=$3 app=$4 n=90 rc limit=()
	shift 4
	[ -n "$HOST_TIMEOUT" ] && limit=(timeout -k 10 "$HOST_TIMEOUT")
	HOST_XVFB=
	if [ -z "$DISPLAY" ]; then
		# the first free display; another run may take the same one at once, then the next is tried
		while :; do
			while [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
			Xvfb :$n -screen 0 1280x1024x24 -nolisten tcp > "$HOST/xvfb.log" 2>&1 &
			HOST_XVFB=$!
			for i in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] || ! kill -0 $HOST_XVFB 2>/dev/null && break; sleep 0.2; done
			kill -0 $HOST_XVFB 2>/dev/null && break
			n=$((n + 1))
		done
		trap 'kill $HOST_XVFB 2>/dev/null' EXIT
		export DISPLAY=:$n
		echo "host: Xvfb on DISPLAY=:$n"
	fi
	echo "host: $app, log $log"
	GDK_BACKEND=x11 "${limit[@]}" java "${HOST_VMARGS[@]}" "$@" \
		-jar "$(ls "$PLUGINS"/org.eclipse.equinox.launcher_[0-9]*.jar | sort -V | tail -1)" \
		-configuration "$cfg" -data "$ws" -application "$app" -consoleLog -clean 2>&1 | tee "$log"
	rc=${PIPESTATUS[0]}
	[ -n "$HOST_XVFB" ] && kill $HOST_XVFB 2>/dev/null
	return $rc
}
