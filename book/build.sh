#!/bin/bash
# Builds the sample book into the app's expansion file:
#   media/ (placeholders; only missing files are made, needs ffmpeg and python3)
#   schema.sql + book.sql -> qbook (SQLite) -> zip with the videos and the PDF.
set -euo pipefail
export TZ=UTC
cd "$(dirname "$0")"
M=media
OBB=../src/main/assets/main.1.com.kiwadigital.android.qbook.obb
mkdir -p "$M"

ff() { # ffmpeg with reproducible output; the last argument is the output file
  ffmpeg -v error -y "${@:1:$#-1}" -fflags +bitexact -flags +bitexact "${@: -1}"
}
png() { # name colour WxH [diamond|circle]
  local f=$M/$1.png alpha=255
  [ -f "$f" ] && return
  case ${4:-} in
    diamond) alpha='if(lt(abs(X-W/2)/(W/2)+abs(Y-H/2)/(H/2),1),255,0)' ;;
    circle)  alpha='if(lt(hypot(X-W/2,Y-H/2),min(W,H)/2),255,0)' ;;
  esac
  ff -f lavfi -i "color=c=$2:s=$3" \
     -vf "format=rgba,geq=r='r(X,Y)':g='g(X,Y)':b='b(X,Y)':a='$alpha'" -frames:v 1 "$f"
}
label() { # name colour WxH text: a button shape with a word on it
  local f=$M/$1.png
  [ -f "$f" ] && return
  ff -f lavfi -i "color=c=$2:s=$3" -vf "drawtext=fontfile=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf:text=$4:fontcolor=white:fontsize=28:x=(w-tw)/2:y=(h-th)/2" \
     -frames:v 1 "$f"
}
tone() { # name Hz seconds (8 kHz mono 16 bit)
  local f=$M/$1.wav
  [ -f "$f" ] && return
  ff -f lavfi -i "sine=f=$2:d=$3:sample_rate=8000" -ac 1 -c:a pcm_s16le "$f"
}
video() { # name colour (1 s, 64x48, H.264)
  local f=$M/$1.mp4
  [ -f "$f" ] && return
  ff -f lavfi -i "color=c=$2:s=64x48:d=1:r=10" -c:v libx264 -pix_fmt yuv420p -movflags +faststart -map_metadata -1 "$f"
}

png p1_background 0xcfe8ff 128x96
png p2_background 0xd8f5d0 128x96
png p3_background 0xfff3c4 128x96
label p1_thumb 0x6a9fd0 128x96 1
label p2_thumb 0x6fb060 128x96 2
label p3_thumb 0xc9a227 128x96 3
png kite 0xd02020 90x110 diamond
png kite_frame1 0xd02020 90x110 diamond
png kite_frame2 0xf08020 90x110 diamond
png kite_frame3 0x8030a0 90x110 diamond
png sun_frame1 0xf0d000 80x80 circle
png sun_frame2 0xf09000 80x80 circle
png sun_frame3 0xe04000 80x80 circle
label link_web 0x3060c0 120x60 Web
label link_clip 0x8030a0 120x60 Clip
label sign_label 0x208060 120x60 Sign
# Frequencies with short whole-sample periods at 8 kHz, so the tones compress to almost nothing.
tone text 320 1.4
tone word1 400 0.3
tone word2 500 0.3
tone word3 640 0.3
tone word4 800 0.3
tone letter1 1000 0.2
tone letter2 1250 0.2
tone letter3 1600 0.2
tone letter4 2000 0.2
tone wind 200 1.0
tone kite_sound 2500 0.5
video videoUS 0x2040a0
video videoAU 0x20a040
video videoNZ 0xa02040
video partial_main 0x606060
video partial_clip1 0xa0a020
[ -f $M/BookSans.ttf ] || cp /usr/share/fonts/truetype/dejavu/DejaVuSansMono-Oblique.ttf $M/BookSans.ttf
[ -f $M/qbook.pdf ] || python3 - $M/qbook.pdf <<'EOF'
import sys
text = b"BT /F1 24 Tf 72 720 Td (The Little Red Kite - notes for parents) Tj ET"
objs = [b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        b" /Resources << /Font << /F1 5 0 R >> >> >>",
        b"<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
out, offsets = b"%PDF-1.4\n", []
for n, body in enumerate(objs, 1):
    offsets.append(len(out))
    out += b"%d 0 obj\n%s\nendobj\n" % (n, body)
xref = len(out)
out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
open(sys.argv[1], "wb").write(out)
EOF

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
sqlite3 "$tmp/qbook" < schema.sql
sqlite3 "$tmp/qbook" < book.sql
files=(qbook qbook.pdf videoUS.mp4 videoAU.mp4 videoNZ.mp4 partial_main.mp4 partial_clip1.mp4)
for f in "${files[@]:1}"; do cp "$M/$f" "$tmp/"; done
touch -t 202001010000 "$tmp"/*   # fixed dates: the same sources give the same obb bytes
mkdir -p "$(dirname "$OBB")"
rm -f "$OBB"
(cd "$tmp" && zip -X -j -q "$OLDPWD/$OBB" "${files[@]}")
echo "$OBB: $(stat -c %s "$OBB") bytes"
