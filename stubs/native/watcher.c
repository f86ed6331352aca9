/*
 * Stand-in for the kernel's SCSI hot-unplug and rescan on the unit (the watcher of stubs/unit):
 * a write to /sys/class/scsi_device/H:0:0:0/device/delete removes that disk (its sysfs folder and
 * /dev/sdX), a write to /sys/class/scsi_host/hostH/scan brings it back. Host 0 is the source disk
 * (/dev/sda -> UNIT_SOURCE), host 1 the target (/dev/sdb -> UNIT_TARGET).
 *
 * Usage: watcher NS PID, where NS/sys is the tree bound on /sys and NS/stash is where a removed
 * device folder waits (same filesystem, so removing and bringing back are single renames, done
 * within microseconds of the write). The control files are FIFOs, held open read-write here so
 * writers never wait, and so the delete FIFO keeps working while its folder is moved. The watcher
 * ends with its parent, PID (stubs/unit), at the latest.
 */
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/prctl.h>
#include <unistd.h>
#include <fcntl.h>

static char live[2][512], stashed[2][512], dev[2][16];
static const char *image[2];

static void plug(int h)
{
    if (access(stashed[h], F_OK) != 0) return;
    symlink(image[h], dev[h]);
    rename(stashed[h], live[h]);
}

static void unplug(int h)
{
    if (access(live[h], F_OK) != 0) return;
    rename(live[h], stashed[h]);
    unlink(dev[h]);
}

int main(int argc, char **argv)
{
    if (argc != 3) { fprintf(stderr, "usage: watcher NS PID\n"); return 2; }
    prctl(PR_SET_PDEATHSIG, SIGKILL);
    if (getppid() != atoi(argv[2])) return 0;   /* the parent has already gone */
    image[0] = getenv("UNIT_SOURCE");
    image[1] = getenv("UNIT_TARGET");
    struct pollfd p[4];
    char path[1100];
    for (int h = 0; h < 2; h++) {
        snprintf(live[h], sizeof live[h], "%s/sys/class/scsi_device/%d:0:0:0", argv[1], h);
        snprintf(stashed[h], sizeof stashed[h], "%s/stash/%d:0:0:0", argv[1], h);
        snprintf(dev[h], sizeof dev[h], "/dev/sd%c", 'a' + h);
        snprintf(path, sizeof path, "%s/sys/class/scsi_host/host%d/scan", argv[1], h);
        p[2 * h].fd = open(path, O_RDWR | O_CLOEXEC);
        snprintf(path, sizeof path, "%s/device/delete", live[h]);
        p[2 * h + 1].fd = open(path, O_RDWR | O_CLOEXEC);
        if (p[2 * h].fd < 0 || p[2 * h + 1].fd < 0 || !image[h]) { perror("watcher"); return 1; }
        p[2 * h].events = p[2 * h + 1].events = POLLIN;
    }
    for (;;) {
        if (poll(p, 4, -1) < 0) continue;
        for (int i = 0; i < 4; i++) {
            if (!(p[i].revents & POLLIN)) continue;
            if (i % 2) unplug(i / 2); else plug(i / 2);
            char b[256];
            read(p[i].fd, b, sizeof b);   /* whatever was written ("1", "0 0 0") */
        }
    }
}
