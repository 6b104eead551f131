#!/usr/bin/env bash
# Stand-in for the Windows service that runs SAWS on a customer's machine, a host this machine does not have.
# It runs the agent with the README's java command in the current folder (the agent's home), and runs it again
# whenever the agent ends with status 0 (a reboot: the reboot time, /restart or an upgrade); it stops when the agent
# ends otherwise (for example Ctrl-C).
root="$(cd "$(dirname "$0")/.." && pwd)"
while java -cp "drivers/*:$root/target/classes:$(cat "$root/target/classpath.txt")" com.tordetro.initializer.EmbeddedJetty; do
	echo "SAWS ended for a reboot: starting it again"
done
