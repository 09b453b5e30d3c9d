#!/bin/sh
# Regenerates the sample media served by the stand-in server (StandInServer): a 3 s clear test
# clip "sample1" as HLS (TS, two renditions with audio) and DASH (fMP4, two video renditions +
# one audio), one WebVTT caption track, a chapters file and a PNG poster.
# Needs Debian's ffmpeg (apt-get install -y ffmpeg). Usage: sh make-media.sh [videoId]
set -eu
cd "$(dirname "$0")"
ID="${1:-sample1}"
rm -rf "$ID" && mkdir -p "$ID/hls" "$ID/dash" "$ID/captions"
SRC="-f lavfi -i testsrc=size=160x90:rate=15:duration=3 -f lavfi -i sine=frequency=440:sample_rate=22050:duration=3"
SPLIT="[0:v]split=2[v0][v1];[v1]scale=120:68[v1s]"
VOPT="-c:v libx264 -profile:v baseline -preset veryfast -threads 1 -pix_fmt yuv420p -g 15 -keyint_min 15 -sc_threshold 0 -b:v:0 60k -maxrate:v:0 60k -bufsize:v:0 60k -b:v:1 40k -maxrate:v:1 40k -bufsize:v:1 40k"
AOPT="-c:a aac -b:a 24k -ac 1"
BITEXACT="-map_metadata -1 -fflags +bitexact -flags:v +bitexact -flags:a +bitexact"

# HLS: master.m3u8 + v0/ (160x90) and v1/ (120x68), 1 s TS segments, audio muxed into each.
( cd "$ID/hls" && ffmpeg -hide_banner -loglevel error -y $SRC -filter_complex "$SPLIT" \
    -map "[v0]" -map "[v1s]" -map 1:a -map 1:a $VOPT $AOPT $BITEXACT \
    -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename 'v%v/seg_%03d.ts' \
    -master_pl_name master.m3u8 -var_stream_map 'v:0,a:0 v:1,a:1' 'v%v/index.m3u8' )

# DASH: manifest.mpd, fMP4 init + 1 s media segments; adaptation set 0 = two video, 1 = audio.
( cd "$ID/dash" && ffmpeg -hide_banner -loglevel error -y $SRC -filter_complex "$SPLIT" \
    -map "[v0]" -map "[v1s]" -map 1:a $VOPT $AOPT $BITEXACT \
    -f dash -seg_duration 1 -use_template 1 -use_timeline 0 \
    -adaptation_sets 'id=0,streams=v id=1,streams=a' \
    -init_seg_name 'init-$RepresentationID$.m4s' -media_seg_name 'chunk-$RepresentationID$-$Number%03d$.m4s' \
    manifest.mpd )

# Poster: first frame of the test pattern.
ffmpeg -hide_banner -loglevel error -y -f lavfi -i testsrc=size=160x90:rate=1 -frames:v 1 $BITEXACT "$ID/poster.png"

# Captions (file name = language tag) and chapters.
cat > "$ID/captions/en.vtt" <<'VTT'
WEBVTT

00:00:00.000 --> 00:00:01.000
Hello from the stand-in server

00:00:01.000 --> 00:00:02.000
This is a test pattern

00:00:02.000 --> 00:00:03.000
with a steady tone
VTT
cat > "$ID/chapters.vtt" <<'VTT'
WEBVTT

00:00:00.000 --> 00:00:02.000
Opening

00:00:02.000 --> 00:00:03.000
Ending
VTT
du -sh "$ID"
