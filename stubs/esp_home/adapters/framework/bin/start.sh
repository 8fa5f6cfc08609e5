#!/bin/sh
# Stand-in for the adapter toolkit's start.sh: runs the stand-in's Java class
# com.sybase.esp.adapter.framework.AdapterRunner (stubs/src/main/java) with the adapter configuration file
# given as its one argument, on the project's build class path. The project root is five folders up from
# this script (stubs/esp_home/adapters/framework/bin); the build writes target/classes and target/classpath there.
root=$(cd "$(dirname "$0")/../../../../.." && pwd)
if [ -n "$JAVA_HOME" ]; then java="$JAVA_HOME/bin/java"; else java=java; fi
exec "$java" -cp "$root/target/classes:$(cat "$root/target/classpath")" com.sybase.esp.adapter.framework.AdapterRunner "$@"
