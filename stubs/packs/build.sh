#!/bin/bash
# Stand-in for the packs site's content: builds the runtime, prefix and game packs and the
# manifest.json that Packs.kt reads, into $1 (default: target/packs in the repo).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$(realpath -m "${1:-$here/../../target/packs}")
w=$(mktemp -d); trap 'rm -rf "$w"' EXIT
mkdir -p "$out"; rm -f "$out"/manifest.json "$out"/*.tar.zst.*

# runtime: this machine's Xvfb, xkbcomp and sh, the Box64 and Wine stand-ins, and their libraries.
r=$w/r/rootfs
mkdir -p "$r"/{dev,proc,sys,tmp,ee,opt/ee,opt/wine/bin}
gcc -O2 -o "$r/opt/wine/bin/wine" "$here/wine.c" -lX11
printf '#!/bin/sh\n# Stand-in for Box64: runs its arguments natively.\nexec "$@"\n' > "$r/opt/ee/run-box64"
chmod +x "$r/opt/ee/run-box64"
bins="/usr/bin/Xvfb /usr/bin/xkbcomp /bin/sh"
for f in $bins $(for b in $bins "$r/opt/wine/bin/wine"; do ldd "$b"; done |
                 awk '$(NF-1) ~ /^\// {print $(NF-1)}' | sort -u); do
  if [[ -L $f && ${f##*/} = ld-* ]]; then  # the loader stays a symlink to its real file
    t=$(readlink "$f"); [[ $t = /* ]] || t=$(dirname "$f")/$t
    cp -L --parents "$t" "$r"; cp -P --parents "$f" "$r"
  else cp -L --parents "$f" "$r"; fi
done
mkdir -p "$r/usr/share/X11"; cp -a /usr/share/X11/xkb "$r/usr/share/X11/"
[ -f /usr/lib/xorg/protocol.txt ] && cp --parents /usr/lib/xorg/protocol.txt "$r"

# prefix: a Wine prefix whose user.reg has the game's music on; game: a placeholder .exe.
mkdir -p "$w/p/prefix/drive_c" "$w/g/Empire Earth"
printf 'WINE REGISTRY Version 2\n;; All keys relative to \\\\User\\\\S-1-5-21-0-0-0-1000\n\n#arch=win32\n\n[Software\\\\Sierra\\\\Empire Earth] 1700000000\n"Music Enabled"=dword:00000001\n"Sound Enabled"=dword:00000001\n' > "$w/p/prefix/user.reg"
{ printf 'MZ'; head -c 4094 /dev/zero; } > "$w/g/Empire Earth/Empire Earth.exe"

packs=""
pack() {  # id, folder, its top folder, part size
  local t=$w/$1.tar parts="" p
  tar --format=gnu --sort=name --owner=0 --group=0 --numeric-owner --mtime=@0 -C "$2" -cf "$t" "$3"
  zstd -q -19 -T0 "$t" -o "$t.zst"
  (cd "$out" && split -d -a 2 -b "$4" "$t.zst" "$1.tar.zst.")
  for p in "$out/$1".tar.zst.*; do
    parts+="${parts:+,}{\"path\":\"${p##*/}\",\"bytes\":$(stat -c %s "$p"),\"sha256\":\"$(sha256sum < "$p" | cut -c1-64)\"}"
  done
  packs+="${packs:+,
}{\"id\":\"$1\",\"sha256\":\"$(sha256sum < "$t.zst" | cut -c1-64)\",\"bytes\":$(stat -c %s "$t.zst"),\"tarBytes\":$(stat -c %s "$t"),\"parts\":[$parts]}"
}
pack runtime "$w/r" rootfs 2M
pack prefix "$w/p" prefix 8M
pack game "$w/g" "Empire Earth" 8M
printf '{"schema":1,"packs":[\n%s]}\n' "$packs" > "$out/manifest.json"
echo "built $(du -sh "$r" | cut -f1) rootfs into $out"
