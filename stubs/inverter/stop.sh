#!/usr/bin/env bash
# Stops the stand-in inverter that start.sh started and removes its test host.
. "$(cd "$(dirname "$0")" && pwd)/inverter.conf"
[ -f "/tmp/$NETNS.pid" ] && kill "$(cat "/tmp/$NETNS.pid")" 2>/dev/null
rm -f "/tmp/$NETNS.pid"
ip netns del "$NETNS" 2>/dev/null
ip link del "$NETNS-host" 2>/dev/null
true
