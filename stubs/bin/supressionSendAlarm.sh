#!/usr/bin/env bash
# Stand-in for the node agent's alarm command: appends its arguments as one line to $ALARM_LOG.
echo "$*" >> "${ALARM_LOG:-alarms.log}"
