#!/usr/bin/env bash
# Starts the stand-in inverter (inverter.py) as its own test host: network namespace NETNS joined
# to this host by a veth pair, addresses from inverter.conf. Needs root. Given a command, runs it
# while the device is up, stops the device after and exits with the command's status.
set -e
here=$(cd "$(dirname "$0")" && pwd)
. "$here/inverter.conf"
"$here/stop.sh"
ip netns add "$NETNS"
ip link add "$NETNS-host" type veth peer name "$NETNS-dev"
ip link set "$NETNS-dev" netns "$NETNS"
ip addr add "$HOST_IP/24" brd + dev "$NETNS-host"
ip link set "$NETNS-host" up
ip netns exec "$NETNS" ip addr add "$DEVICE_IP/24" brd + dev "$NETNS-dev"
ip netns exec "$NETNS" ip link set "$NETNS-dev" up
ip netns exec "$NETNS" python3 "$here/inverter.py" > "/tmp/$NETNS.log" 2>&1 &
echo $! > "/tmp/$NETNS.pid"
sleep 1
if [ $# -gt 0 ]; then
    status=0
    "$@" || status=$?
    "$here/stop.sh"
    exit $status
fi
