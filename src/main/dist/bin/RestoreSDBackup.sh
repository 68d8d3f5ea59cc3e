#!/bin/sh
# Puts a backup archive back into the database; run it from this folder while the server is stopped:
#   sh RestoreSDBackup.sh <backup archive> <C|D>
# Options go in JAVA_OPTS, such as -Dsdp.restore.error.ignoretables=a,b or -Dsdp.restore.buffersize_kb=N.
exec java $JAVA_OPTS -cp "$(dirname "$0")/../lib/*" com.adventnet.servicedesk.tools.RestoreSDBackup "$@"
