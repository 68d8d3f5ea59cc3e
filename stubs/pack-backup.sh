#!/bin/sh
# Stand-in for the server's backup job, which is not part of this tool: packs a backup kept as
# plain folders (such as stubs/sample) into its archives. Every folder named *.zip becomes that
# archive, the innermost first; the outermost archives land in <dest>.
#   sh stubs/pack-backup.sh <backup folder> <dest>
set -e
work=$(mktemp -d)
cp -R "$1/." "$work"
find "$work" -depth -type d -name '*.zip' | while read -r dir; do
    (cd "$dir" && jar cfM "$dir.packed" .)
    rm -rf "$dir" && mv "$dir.packed" "$dir"
done
mkdir -p "$2" && cp "$work"/*.zip "$2"/ && rm -rf "$work"
