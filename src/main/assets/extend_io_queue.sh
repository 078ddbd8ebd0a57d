#!/system/bin/sh
# start: extends each block device's I/O request queue, saving its old size beside this script.
# stop: puts the saved sizes back and removes them; does nothing when none were saved.
dir=${0%/*}
bb=$dir/busybox

case "$1" in
start)
    for queue in /sys/block/*/queue/nr_requests; do
        [ -f "$queue" ] || continue
        device=${queue#/sys/block/}
        saved=$dir/nr_requests.${device%%/*}
        [ -f "$saved" ] || $bb cat "$queue" > "$saved"
        # A device that refuses the size (loop devices cap it) is passed over.
        echo $(( $($bb cat "$saved") * 2 )) 2>/dev/null > "$queue" || $bb rm "$saved"
    done
    ;;
stop)
    for saved in "$dir"/nr_requests.*; do
        [ -f "$saved" ] || continue
        $bb cat "$saved" > "/sys/block/${saved##*/nr_requests.}/queue/nr_requests"
        $bb rm "$saved"
    done
    ;;
esac
