#!/bin/sh
# Makes the bundled bus timetable src/main/assets/RUBusTime.sqlite.zip (one entry: a SQLite database)
# from bustime.sql beside this script. Needs the sqlite3 and zip commands (apt-get install sqlite3 zip).
set -e
cd "$(dirname "$0")/../.."
tmp=$(mktemp -d)
sqlite3 "$tmp/RUBusTime.sqlite" < stubs/data/bustime.sql
touch -t 202401010000 "$tmp/RUBusTime.sqlite"
rm -f src/main/assets/RUBusTime.sqlite.zip
(cd "$tmp" && TZ=UTC zip -q -X -9 RUBusTime.sqlite.zip RUBusTime.sqlite)
mv "$tmp/RUBusTime.sqlite.zip" src/main/assets/
rm -r "$tmp"
