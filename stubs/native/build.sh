#!/bin/sh
# Builds the native host stand-in (hoststub.c) into one shared library and links it under each
# name that the Java code loads with System.loadLibrary (or names as a native library): symbolic
# links, so that the JVM loads the one library once and all names share its state.
# usage: build.sh OUTDIR [JAVA_HOME]
set -e
OUT=$1
JDK=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
DIR=$(dirname "$0")
mkdir -p "$OUT"
# linked only when older than its source: a running program has the library loaded
[ "$OUT/libhoststub.so" -nt "$DIR/hoststub.c" ] && [ "$OUT/libhoststub.so" -nt "$0" ] ||
gcc -shared -fPIC -O2 -pthread -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/libhoststub.so" "$DIR/hoststub.c"
for name in NetService HTTP RtMonitoring SMTP SMTPInterface jnimisc opsdb vlogger vrawsock ModSecurity cryptov Sam nteventlog; do
    ln -sf libhoststub.so "$OUT/lib$name.so"
done
