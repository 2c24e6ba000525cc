#!/bin/bash
# Stand-in for the packs site: serves the folder build.sh made ($1, default target/packs)
# on 127.0.0.1 port $2 (default 8765); point the app at it with the "packs" intent extra.
root=$(cd "$(dirname "$0")/../.." && pwd)
exec python3 -m http.server --bind 127.0.0.1 --directory "${1:-$root/target/packs}" "${2:-8765}"
